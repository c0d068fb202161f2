package com.galmerio.kfs.client.labels;

import com.galmerio.kfs.client.model2.CustomerDeviceField;
import com.galmerio.kfs.client.model2.CustomerDeviceFieldLabel;

import java.util.HashMap;

public class KeyValueMap {

    /**
     * Build a map holding the keys of all given fields and field labels, each with an
     * empty string as value.
     *
     * @param customerDeviceFields   Customer device fields
     * @param customerDeviceFieldLabel Customer device field label
     * @return key value pair of String
     */
    public static HashMap<String,String> buildKeyMap(CustomerDeviceField[] customerDeviceFields, CustomerDeviceFieldLabel[] customerDeviceFieldLabel) {
        HashMap<String,String> keyMap = new HashMap<>();
        for(CustomerDeviceField z : customerDeviceFields){
            keyMap.put(z.getKey(),"");
        }
        // Label keys are added after field keys, but the order cannot matter because all values
        // are equal.
        for(CustomerDeviceFieldLabel y: customerDeviceFieldLabel){
            keyMap.put(y.getKey(),"");
        }
        return keyMap;
    }

}
