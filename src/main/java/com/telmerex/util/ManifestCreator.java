/*
 * Command-line tool that writes a one-line manifest holding a version string. createManifest runs
 * the steps in order: readArgs stores the two paths, readVersionLine keeps the first line of the
 * version file that mentions COMMON_FILEVERSION, findVersion takes the token after that key, and
 * writeToManifest checks the value and writes it. The fields carry state from one step to the
 * next, so each step needs the ones before it. If the version cannot be read, the current date is
 * written instead; bad arguments stop the run before anything is written.
 */
package com.telmerex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * ManifestCreator can be used to write the manifest-file.
 * The manifest needs to refer to the TDS-PS version,
 * this version is found in the COMMON_FILEVERSION line of the common version file.
 * This class is called with the common version file and the manifest-file as parameters.
 *
 */
public class ManifestCreator
{
    private String fFileNameCommver;
    private String fFileNameManifest;
    /**
     * Line kept by readVersionLine; findVersion tokenizes it, so it must be set before that call.
     */
    private String fFirstLine;
    private String fVersion;

    private String getFirstLine()
    {
        return fFirstLine;
    }

    private void setFirstLine(String firstLine)
    {
        fFirstLine = firstLine;
    }

    private String getVersion()
    {
        return fVersion;
    }

    private void setVersion(String version)
    {
        fVersion = version;
    }

    /**
     * Accepts exactly two arguments, each trimmed. On null or any other count it prints usage and
     * returns false, so createManifest writes nothing.
     */
    private boolean readArgs(String[] args)
    {
        if (args == null)
        {
            System.out.println("Call with String[] args parameter, containing input and outfile paths");
            return false;
        }
        if (args.length != 2)
        {
            System.out.println("Usage: <command> filenamecommver filenamemanifest ");
            return false;
        }

        this.fFileNameCommver = args[0].trim();
        this.fFileNameManifest = args[1].trim();
        return true;
    }

    private boolean readVersionLine()
    {
        File inputFile;

        try
        {
            inputFile = new File(fFileNameCommver);
        }
        catch (NullPointerException e)
        {
            System.out.println("Error at definition of file (" + fFileNameCommver + "): " + e.getMessage());
            return false;
        }

        BufferedReader brInputFile = null;
        System.out.println("commenversion filename to be read: '" + inputFile.toString() + "'");
        String inputLine;
        try
        {
            brInputFile = new BufferedReader(new FileReader(inputFile));
            inputLine = "";
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Error: input file not found: " + inputFile + " (" + e.getMessage() + ")");
            return false;
        }

        try
        {
            // Read until the end of the file or the first non-empty line containing the version key.
            do
            {
                inputLine = brInputFile.readLine();
            }
            // Stops at the first line containing the key as a substring, or at end of file, where
            // inputLine is null. For lines "", "# header", "COMMON_FILEVERSION 4.2" it stops on
            // the third.
            while (inputLine != null
                   && (inputLine.trim().equals("") || inputLine.indexOf("COMMON_FILEVERSION") == -1));
        }
        catch (IOException e)
        {
            System.out.println("Error: i/o exception: " + inputFile + " (" + e.getMessage() + ")");
            return false;
        }
        catch (NullPointerException e)
        {
            System.out.println("Error: npe exection: " + e.getMessage());
            return false;
        }
        finally
        {
            try
            {
                brInputFile.close();
            }
            catch (IOException e)
            {
                System.out.println("Error: i/o exception: " + inputFile + " (" + e.getMessage() + ")");
            }
        }
        // Null here means the key never appeared, so the caller falls back to a date.
        if (inputLine == null)
        {
            return false;
        }
        setFirstLine(inputLine);
        return true;
    }

    private boolean findVersion()
    {
        // Splitting is on whitespace, so the key must stand as its own token. "COMMON_FILEVERSION
        // 4.2.1" yields 4.2.1, but "COMMON_FILEVERSION=4.2.1" matches no token, so the loop uses
        // up every token and the method returns false.
        StringTokenizer st = new StringTokenizer(getFirstLine());
        while (st.hasMoreTokens())
        {
            String nextToken = st.nextToken();
            if ("COMMON_FILEVERSION".equals(nextToken))
            {
                break;
            }
        }
        // After the break the tokenizer sits just past the key, so the next token is the value. If
        // the key was the last token, nothing remains.
        if (st.hasMoreTokens())
        {
            setVersion(st.nextToken());
            return true;
        }
        else
        {
            System.out.println("Error: no correct value found in version file");
            return false;
        }
    }

    private boolean isValueUsable()
    {
        String vers = getVersion();
        // A usable value is 1 to 14 characters long and contains a comma or a dot. "4,2,1,0"
        // passes; "42" fails for lacking a separator.
        if ( ((vers != null) && (vers.length() > 0) && (vers.length() < 15)) && ((vers.indexOf(',') != -1)
             || (vers.indexOf('.') != -1)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void writeToManifest()
    {
        String name = "TDS-PS-version: ";
        FileWriter fw = null;
        BufferedWriter bw = null;
        // An unusable version is replaced by the current date string, so the manifest always gets
        // some value.
        if (!isValueUsable())
        {
            System.out.println("Error: found unusable version (" + getVersion() + "), using Date");
            setVersion((new Date()).toString());
        }

        File outputFile = new File(fFileNameManifest);
        System.out.println("output file: '" + outputFile.toString() + "'");
        try
        {
            // FileWriter overwrites the manifest in the platform default encoding. The single line
            // is written with no line terminator.
            fw = new FileWriter(outputFile);
            bw = new BufferedWriter(fw);
            bw.write(name + getVersion());
        }
        catch (IOException e)
        {
            System.out.println("Error occurred while writing the file (" + outputFile + "): "
                               + e.getMessage());
        }
        finally
        {
            // Closing the BufferedWriter flushes the line and closes the underlying FileWriter.
            if (bw != null)
            {
                try {
                    bw.close ();
                }
                catch (IOException e)
                {
                    System.out.println("Error occurred while closing (" + outputFile + "): "
                                       + e.getMessage());
                }
            }
        }
    }

    public void createManifest(String[] args)
    {
        if (!readArgs(args))
        {
            return;
        }
        // A missing key line and a key with no value both lead to the same date fallback, and
        // writeToManifest runs in either case.
        if (!readVersionLine())
        {
            setVersion((new Date()).toString());
        }
        else
        {
            if (!findVersion())
            {
                setVersion((new Date()).toString());
            }
        }
        writeToManifest();
    }

    /**
     * Starting point for this utility. Needs 2 arguments:
     * filenamecommver filenamemanifest
     *
     * @param args two String values
     */
    public static void main(String[] args)
    {
        // Each run uses a new instance, since the fields hold the state of one run.
        ManifestCreator mfc = new ManifestCreator();
        mfc.createManifest(args);
    }
}
