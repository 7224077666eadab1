/*
 * Turns a JSON object that maps numeric type ids to names into a list of MerchantType.
 */
package com.oblarix.dcar.types;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantTypeParser {
	
/**
 * Each key becomes an id and its value's text becomes the name, so {"3":"x"} yields one entry with
 * id 3. List order follows the object's key iteration, which JSONObject does not fix.
 */
public static ArrayList<MerchantType> ParserMerchantType(JSONObject obj)throws JSONException {		
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		ArrayList<MerchantType> arrayMerchantType = new ArrayList<MerchantType>();
		
		while(objIt.hasNext()){
			String key = objIt.next().toString();			
			setParam(key, obj.get(key.toString()).toString(),arrayMerchantType);			
		}
		return arrayMerchantType;
	}


	
	
	private static void setParam(String key,String value, ArrayList<MerchantType> arrayMerchantType)throws JSONException 
	{
		
		MerchantType mMerchantType = new MerchantType(); 
		// A key that is not an integer throws NumberFormatException and the whole parse fails.
		mMerchantType.merchant_type_id = Integer.parseInt(key);
		mMerchantType.name = value;
		arrayMerchantType.add(mMerchantType);
		
		
		
	}
}
