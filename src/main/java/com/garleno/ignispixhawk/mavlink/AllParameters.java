package com.garleno.ignispixhawk.mavlink;

import com.garleno.sharedlibrary.CircularByteBuffer;

import java.util.ArrayList;

public class AllParameters{
    public int numParametersById = 0;
    /**
     * 1<<16 slots cover every U16 index read from the payload, so indexing needs no bounds check.
     */
    public Parameter[] parametersById = new Parameter[1<<16];
    public int lastParameterByIdRequested = -1;
    
    public ArrayList<ParametersWithSamePrefix> sortedParameters = new ArrayList<ParametersWithSamePrefix>();
    
    /**
     * Natural-order comparison with the sign reversed: positive means a sorts before b. When one
     * string is a prefix of the other, the shorter one comes first, and equal strings give 0.
     */
    static int compareStrings(String a, String b){
        int i;
        for(i=0; i!=a.length(); ++i){
            if(i == b.length()){
                return -1;
            }
            final char aCurrentChar = a.charAt(i);
            final char bCurrentChar = b.charAt(i);
            if(aCurrentChar == bCurrentChar){
                continue;
            }
            final boolean aIsNum = '0'<=aCurrentChar && aCurrentChar<='9';
            final boolean bIsNum = '0'<=bCurrentChar && bCurrentChar<='9';
            // Runs of digits starting at the first difference are compared as whole numbers, so
            // "A9" sorts before "A12" rather than after it.
            if(aIsNum && bIsNum){
                //a and b are both numbers. Process the rest of the numbers together:
                int j;
                long aNum = aCurrentChar - '0';
                for(j=i; j<a.length(); ++j){
                    final char aNextChar = a.charAt(j);
                    if('0'<=aNextChar && aNextChar<='9'){
                        aNum *= 10;
                        aNum += (aNextChar - '0');
                    }else{
                        break;
                    }
                }
                long bNum = bCurrentChar - '0';
                for(; i<b.length(); ++i){
                    final char bNextChar = b.charAt(i);
                    if('0'<=bNextChar && bNextChar<='9'){
                        bNum *= 10;
                        bNum += (bNextChar - '0');
                    }else{
                        break;
                    }
                }
                return (int)(bNum-aNum);
            }
            return bCurrentChar - aCurrentChar;
        }
        if(i==b.length()){
            return 0;
        }
        return 1;
    }
    
    /**
     * The payload follows the MAVLink PARAM_VALUE layout: the parameter count is at byte 4, the
     * index at byte 6 and a 16-byte name at byte 8.
     */
    public void receivedParameterValue(CircularByteBuffer payload, Parameter paramToIgnore){
        //Get param index and number:
        this.numParametersById = payload.getU16LE(4);
        final int idx = payload.getU16LE(6);
        
        // A repeated index only updates the stored value. It is never added to the sorted groups a
        // second time.
        if(this.parametersById[idx] != null){
            //Already have a parameter with that index:
            if(paramToIgnore == null){
                this.parametersById[idx].receivedParameterValue(payload);
            }
            return;
        }
        String name;
        Parameter param;
        if(paramToIgnore == null){
            //Create new parameter: Read the name:
            final StringBuilder nameBuilder = new StringBuilder();
            // The name stops at the first zero byte. A name of the full 16 characters has no
            // terminator, so the loop bound ends it.
            for(int i=0; i<16; ++i){
                final char currentChar = (char)payload.getU8(8 + i);
                if(currentChar != 0){
                    nameBuilder.append(currentChar);
                }else{
                    break;
                }
            }
            name = nameBuilder.toString();
            param = new Parameter(name, null);
            param.index = idx;
            this.parametersById[idx] = param;
        }else{
            //Store the given parameter under that index:
            param = paramToIgnore;
            name = param.name;
            this.parametersById[idx] = param;
        }
        
        //Include parameter in the parameter list that is sorted by parameter name:
        //The prefix is the name up to the first '_', extended by a following run of digits
        //if that run ends at another '_' or at the end of the name.
        int i = 0;
        // Examples: "RC1_MIN" gives the prefix "RC1", "SERVO_1_FUNCTION" gives "SERVO_1", and
        // "SYSID" with no '_' gives the whole name.
        boolean parseAlphabetical = true;
        boolean suffixIsNumeric = true;
        int prefixEnd = 0;
        int suffixStart = 0;
        for(;;){
            if(i < name.length()){
                final char currentChar = name.charAt(i);
                if(parseAlphabetical){
                    if(currentChar == '_'){
                        parseAlphabetical = false;
                        ++suffixStart;
                        ++i;
                        continue;
                    }
                    ++prefixEnd;
                    ++suffixStart;
                    ++i;
                    continue;
                }else{
                    if(currentChar == '_'){
                        break;
                    }
                    if('0'<=currentChar && currentChar<='9'){
                        ++suffixStart;
                        ++i;
                        continue;
                    }
                    suffixIsNumeric = false;
                    break;
                }
            }
            break;
        }
        if(suffixIsNumeric){
            prefixEnd = suffixStart;
        }
        
        //Find index of the group where prefix would go in:
        int groupIdx;
        for(groupIdx=0; groupIdx<this.sortedParameters.size(); ++groupIdx){
            final ParametersWithSamePrefix relevantGroup = this.sortedParameters.get(groupIdx);
            final String otherPrefix = relevantGroup.prefix;
            // Comparing lengths first makes the character loop an exact equality test.
            if(otherPrefix.length() != prefixEnd){
                continue;
            }
            //Check if prefixes match:
            i = 0;
            boolean prefixesMatch = true;
            for(; i<prefixEnd; ++i){
                final char myChar = name.charAt(i);
                final char otherChar = otherPrefix.charAt(i);
                if(myChar != otherChar){
                    prefixesMatch = false;
                    break;
                }
            }
            if(prefixesMatch){
                //They match. Use this relevantGroup:
                break;
            }
        }
        if(groupIdx == this.sortedParameters.size()){
            //Need to add a new relevantGroup with the prefix:
            final String newPrefix = name.substring(0, prefixEnd);
            // The new group is appended and moved down by one backward pass of swaps. Because the
            // list was already sorted, only the new group moves, and groupIdx follows it.
            this.sortedParameters.add(new ParametersWithSamePrefix(newPrefix));
            
            //Sort the parameters list
            for(int j=this.sortedParameters.size()-2; j>=0; --j){
                final ParametersWithSamePrefix nextRegister = this.sortedParameters.get(j);
                final ParametersWithSamePrefix nextNextRegister = this.sortedParameters.get(j+1);
                if(compareStrings(nextRegister.prefix, nextNextRegister.prefix) < 0){
                    //Swap:
                    this.sortedParameters.set(j+1, nextRegister);
                    this.sortedParameters.set(j, nextNextRegister);
                    --groupIdx;//If the new relevantGroup needed to be swapped with the one at the given index, then that relevantGroup is now at index one less.
                }
            }
        }
        final ParametersWithSamePrefix relevantGroup = this.sortedParameters.get(groupIdx);
        // Inserted the same way as a new group, so each group's parameters stay sorted by name.
        relevantGroup.parameters.add(this.parametersById[idx]);
        
        //Sort the relevantGroup's parameters:
        for(int j=relevantGroup.parameters.size()-2; j>=0; --j){
            final Parameter nextRegister = relevantGroup.parameters.get(j);
            final Parameter nextNextRegister = relevantGroup.parameters.get(j+1);
            if(compareStrings(nextRegister.name, nextNextRegister.name) < 0){
                //Swap:
                relevantGroup.parameters.set(j+1, nextRegister);
                relevantGroup.parameters.set(j, nextNextRegister);
                //Note: The relevantGroup's index remains unchanged.
            }
        }
        
        // The value is applied only after the parameter is placed in its group, and never to
        // paramToIgnore.
        if(paramToIgnore == null){
            param.receivedParameterValue(payload);
        }
    }
}
