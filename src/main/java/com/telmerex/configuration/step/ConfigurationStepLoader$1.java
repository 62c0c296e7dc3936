package com.telmerex.configuration.step;

/* synthetic */
class ConfigurationStepLoader$1 {

}
