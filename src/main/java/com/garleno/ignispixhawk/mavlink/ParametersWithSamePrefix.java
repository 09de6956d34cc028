/*
 * Pairs a name prefix with a list of Parameter objects, which the constructor starts empty.
 */
package com.garleno.ignispixhawk.mavlink;

import java.util.ArrayList;

class ParametersWithSamePrefix {
    String prefix=null;
    ArrayList<Parameter> parameters=null;

    ParametersWithSamePrefix(String prefix){
        this.prefix=prefix;
        parameters=new ArrayList<Parameter>();
    }

}
