package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An id and name pair. The parcel holds merchant_type_id, then name, and both sides must keep that
 * order.
 */
public class MerchantType implements Parcelable {
	
	public int merchant_type_id;
	public String name;
	
	public static final Parcelable.Creator<MerchantType> CREATOR = new Creator<MerchantType>() {
        public MerchantType createFromParcel(Parcel source) {
        	MerchantType mMerchantType = new MerchantType();
        	mMerchantType.merchant_type_id = source.readInt();
        	mMerchantType.name = source.readString();
            return mMerchantType;  
        }
  
        public MerchantType[] newArray(int size) {
            return new MerchantType[size];  
        }
    };
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(merchant_type_id);
		dest.writeString(name);
	}
	
	
}
