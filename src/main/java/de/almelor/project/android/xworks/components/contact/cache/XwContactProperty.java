/*
 * Holds one contact property as a type code, a raw data string, a default label value and an
 * optional user label, and carries it through Parcel round trips and list diffing. For type 22 the
 * data string is a JSON object. The street, zipCode, city and country accessors read and rewrite
 * its keys, and getDisplayText lays them out as multi-line text. For type 16, data is parsed as a
 * long and formatted as a date. The nested ContactLabel parses comma-separated tokens of the form
 * _$!<NAME>!$_ into localized display names and JSON arrays.
 */
package de.almelor.project.android.xworks.components.contact.cache;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrolix.directbox.R;

import de.almelor.project.android.xworks.recycler.IXwDiffableItem;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;

public class XwContactProperty implements IXwDiffableItem {
	public long id;
	public int type;
	/**
	 * Raw content: a JSON object for type 22, a decimal long for type 16, and plain text for other
	 * types as getDisplayText treats them.
	 */
	public String data;
	/**
	 * Default label tokens; getContactLabel falls back to these when label is null.
	 */
	public String value;
	/**
	 * User-chosen label tokens that override value; this field is neither written to nor read from
	 * the Parcel.
	 */
	public String label;
	public String subLabel;
	public int position;

	public long folderId;

	public boolean primary;
	public boolean selected;
	
	public XwContactProperty() {
		super();
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean isPrimary) {
		primary = isPrimary;
	}
	
	public void setSubLabel(String label) {
		subLabel = label;
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	/**
	 * Returns an empty string for types other than 22, for a missing key, and for the text null in
	 * any letter case. It also returns an empty string when data fails to parse, after printing
	 * the stack trace.
	 */
	public String getCity() {
		String city = "";
		
		// only address properties (type 22) hold JSON data
		if(type != 22) {
			return "";
		}
		
		try {
			JSONObject dataJson = new JSONObject(data);
			city = dataJson.optString("city", "");
			
			if(city.equalsIgnoreCase("null")) {
				city = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return city;
	}
	
	/**
	 * Rewrites data with the new city key. Types other than 22 are ignored, and if parsing fails
	 * data stays as it was.
	 */
	public void setCity(String city) {
		if(type != 22) {
			return;
		}
		try {
			JSONObject dataJson = new JSONObject(data);
			dataJson.put("city", city);
			data = dataJson.toString();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rules as getCity, applied to the country key.
	 */
	public String getCountry() {
		String country = "";
		
		if(type != 22) {
			return "";
		}
		
		try {
			JSONObject dataJson = new JSONObject(data);
			country = dataJson.optString("country", "");
			
			if(country.equalsIgnoreCase("null")) {
				country = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return country;
	}
	
	/**
	 * Same rules as setCity, applied to the country key.
	 */
	public void setCountry(String country) {
		if(type != 22) {
			return;
		}
		try {
			JSONObject dataJson = new JSONObject(data);
			dataJson.put("country", country);
			data = dataJson.toString();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rules as getCity, applied to the street key.
	 */
	public String getStreet() {
		String street = "";
		
		if(type != 22) {
			return "";
		}
		
		try {
			JSONObject dataJson = new JSONObject(data);
			street = dataJson.optString("street", "");
			
			if(street.equalsIgnoreCase("null")) {
				street = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return street;
	}
	
	public void setStreet(String street) {
		if(type != 22) {
			return;
		}
		try {
			JSONObject dataJson = new JSONObject(data);
			dataJson.put("street", street);
			data = dataJson.toString();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rules as getCity, applied to the zipCode key.
	 */
	public String getZipCode() {
		String zipCode = "";
		
		if(type != 22) {
			return "";
		}
		
		try {
			JSONObject dataJson = new JSONObject(data);
			zipCode = dataJson.optString("zipCode", "");
			
			if(zipCode.equalsIgnoreCase("null")) {
				zipCode = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return zipCode;
	}
	
	public void setZipCode(String zipCode) {
		if(type != 22) {
			return;
		}
		try {
			JSONObject dataJson = new JSONObject(data);
			dataJson.put("zipCode", zipCode);
			data = dataJson.toString();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For addresses, builds up to three lines: street; then zip code and city joined by a space;
	 * then country. Each part that is missing or holds null is skipped together with its
	 * separator. For example, street Main St 1, zipCode 12345, city Town and no country give Main
	 * St 1\n12345 Town, while only city Town and country Land give Town\nLand.
	 */
	public String getDisplayText() {
		// address: data is a JSON object
		if(type == 22) {
			try {
				JSONObject dataJson = new JSONObject(data);
				// Defaulting to the text null lets a missing key and a stored null be rejected by
				// the same check.
				String street = dataJson.optString("street", "null");
				String city = dataJson.optString("city", "null");
				String zipCode = dataJson.optString("zipCode", "null");
				String country = dataJson.optString("country", "null");
				
				StringBuilder display = new StringBuilder();
				
				if(!street.equalsIgnoreCase("null")) {
					display.append(street);
				}
				
				if(!zipCode.equalsIgnoreCase("null")) {
					if(!street.equalsIgnoreCase("null")) {
						display.append("\n");
					}
					display.append(zipCode);
				}
				
				if(!city.equalsIgnoreCase("null")) {
					if(!zipCode.equalsIgnoreCase("null")) {
						display.append(" ");
					} else if(!street.equalsIgnoreCase("null")) {
						display.append("\n");
					}
					display.append(city);
				}
				
				if(!country.equalsIgnoreCase("null")) {
					// Country is preceded by a newline only if some earlier part was written.
					if(display.length() > 0) {
						display.append("\n");
					}
					display.append(country);
				}
				
				
				return display.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				// Address data that does not parse is shown raw.
				return data;
			}
		} else if(type == 16) {
			// date property: data is a timestamp
			try {
				// Data must be a decimal long. A null or empty string, and any parse or formatting
				// exception, yields an empty string.
				if(data != null && !data.isEmpty()) {
					return DateUtils.formatDisplayDate(Long.parseLong(data), false, false);
				}
				return "";
			} catch(Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		
		// Other types show data unchanged, which may be null.
		return data;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public ContactLabel getValueLabel(){
		return new ContactLabel(value);
	}
	
	/**
	 * The user label takes precedence. When label is null, value is wrapped instead, and the
	 * resulting tags may themselves be null.
	 */
	public ContactLabel getContactLabel(){
		if(label != null){
			return new ContactLabel(label);
		}
		return getValueLabel();
	}
	
	public void setContactLabel(ContactLabel contactLabel){
		label = contactLabel.toString();
	}
	
	/**
	 * The comparison ignores case, so a label that differs from value only in letter case counts
	 * as unmodified.
	 */
	public boolean isLabelModified(){
		return label != null && !label.equalsIgnoreCase(value);
	}
	
	@Override
	public boolean equals(Object obj){
		if(this == obj) {
			return true;
		}
		
		if(obj == null || getClass() != obj.getClass()){
			return false;
		}
		
		XwContactProperty oCProp = (XwContactProperty) obj;
		
		if(type != oCProp.type){
			return false;
		}
		
		// The empty branch accepts equal non-null values. The else-if rejects unequal values or a
		// null on only one side, so two nulls pass.
		if(value != null && value.equals(oCProp.value)){
			
		} else if(value != null || oCProp.value != null){
			return false;
		}
		
		if(data != null && data.equals(oCProp.data)){
			
		} else if(data != null || oCProp.data != null){
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode(){
		return Objects.hash(type, value);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	public XwContactProperty(Parcel in) {
		super();
		
		id = in.readLong();
		folderId = in.readLong();
		type = in.readInt();
		data = in.readString();
		subLabel = in.readString();
		value = in.readString();
		position = in.readInt();
		// Booleans travel as ints, with 1 meaning true.
		primary = in.readInt() > 0;
		selected = in.readInt() > 0;
	}

	/**
	 * Wraps a comma-separated list of tokens, each framed as _$!<NAME>!$_; tags may be null.
	 */
	public static class ContactLabel{
		public final String tags;
		
		public ContactLabel(String label){
			tags = label;
		}
		
		public String getDisplayName(boolean full, Resources resources) {
			if(full){
				return tags;
			}
			
			// Only the first token is shown. With null tags, the NULL token is used, so the none
			// label is returned.
			String[] tagsArray = tags == null ? new String[0] : tags.split(",");
			String dispTag = tagsArray.length > 0 ? tagsArray[0] : "_$!<NULL>!$_";
			
			// Any FAX substring overrides the first token, and it is combined with HOME or WORK if
			// either appears anywhere in tags. For example, _$!<CELL>!$_,_$!<FAX>!$_,_$!<WORK>!$_
			// shows the fax-work label.
			if(tags != null && tags.contains("FAX")){
				if(tags.contains("HOME")){
					dispTag = "_$!<FAX_HOME>!$_";
				} else if(tags.contains("WORK")){
					dispTag = "_$!<FAX_WORK>!$_";
				} else {
					dispTag = "_$!<FAX>!$_";
				}
			}
			
			// Strips the four-character _$!< prefix and the >!$_ suffix, so _$!<CELL>!$_ gives
			// CELL. A token lacking these markers makes substring throw.
			String tagName = dispTag.substring(4, dispTag.indexOf(">!$_"));
			
			if(tagName.equalsIgnoreCase("WORK")) {
				return resources.getString(R.string.lblContactsWork);
			} else if(tagName.equalsIgnoreCase("HOME")) {
				return resources.getString(R.string.lblContactsHome);
			} else if(tagName.equalsIgnoreCase("DEFAULT")) {
				return resources.getString(R.string.lblContactsOther);
			} else if(tagName.equalsIgnoreCase("CELL")) {
				return resources.getString(R.string.lblContactsMobile);
			} else if(tagName.equalsIgnoreCase("BIRTHDAY")) {
				return resources.getString(R.string.lblContactsBirthday);
			}  else if(tagName.equalsIgnoreCase("ANNIVERSARY")) {
				return resources.getString(R.string.lblContactsAnniversary);
			} else if(tagName.equalsIgnoreCase("FAX")){
				return resources.getString(R.string.lblContactsFax);
			} else if(tagName.equalsIgnoreCase("FAX_HOME")){
				return resources.getString(R.string.lblContactsFaxHome);
			} else if(tagName.equalsIgnoreCase("FAX_WORK")){
				return resources.getString(R.string.lblContactsFaxWork);
			} else if(tagName.equalsIgnoreCase("NULL")){
				return resources.getString(R.string.lblContactsNone);
			}
			
			// Unrecognized names are returned as extracted, without localization.
			return tagName;
		}
		
		@Override
		public String toString(){
			return tags;
		}
		
		/**
		 * Turns tokens into bare names, splitting combined fax tokens and dropping NULL. For
		 * example, _$!<FAX_WORK>!$_,_$!<CELL>!$_ becomes [FAX, WORK, CELL].
		 */
		public JSONArray toJsonLabels(){
			String[] tagsArray = tags == null ? new String[0] : tags.split(",");
			if(tagsArray == null || tagsArray.length == 0){
				return new JSONArray();
			}
			
			JSONArray tagsJson = new JSONArray();
			
			for(String tag : tagsArray){
				tag = tag.substring(4, tag.indexOf(">!$_"));
				if(tag.equalsIgnoreCase("FAX_HOME")){
					tagsJson.put("FAX");
					tagsJson.put("HOME");
				} else if(tag.equalsIgnoreCase("FAX_WORK")){
					tagsJson.put("FAX");
					tagsJson.put("WORK");
				} else if(!tag.equalsIgnoreCase("NULL")){
					tagsJson.put(tag);
				}
			}
			
			return tagsJson;
		}
		
		/**
		 * Type 19 gets seven phone labels. Type 16 leaves out BIRTHDAY when the contact already
		 * has one. Every other type gets HOME, WORK and DEFAULT. Each call builds new instances.
		 */
		public static ContactLabel[] getAvailableLabels(XwContact contact, int type){
			switch(type){
				case 19: // phone
					return new ContactLabel[]{new ContactLabel("_$!<HOME>!$_"), new ContactLabel("_$!<WORK>!$_"), new ContactLabel("_$!<CELL>!$_"),
							new ContactLabel("_$!<FAX>!$_"), new ContactLabel("_$!<FAX_HOME>!$_"), new ContactLabel("_$!<FAX_WORK>!$_"),
							new ContactLabel("_$!<DEFAULT>!$_")};
				case 16: // date
					if(contact.hasBirthday()){
						return new ContactLabel[]{new ContactLabel("_$!<ANNIVERSARY>!$_"), new ContactLabel("_$!<DEFAULT>!$_")};
					}
					return new ContactLabel[]{new ContactLabel("_$!<BIRTHDAY>!$_"), new ContactLabel("_$!<ANNIVERSARY>!$_"), new ContactLabel("_$!<DEFAULT>!$_")};
				default:
					return new ContactLabel[]{new ContactLabel("_$!<HOME>!$_"), new ContactLabel("_$!<WORK>!$_"), new ContactLabel("_$!<DEFAULT>!$_")};
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(folderId);
		dest.writeInt(type);
		dest.writeString(data);
		dest.writeString(subLabel);
		dest.writeString(value);
		dest.writeInt(position);
		dest.writeInt(primary ? 1 : 0);
		dest.writeInt(selected ? 1 : 0);
	}

	/**
	 * Parcelable factory used to rebuild single instances and sized arrays from a Parcel.
	 */
	public static final Parcelable.Creator<XwContactProperty> CREATOR = new Parcelable.Creator<XwContactProperty>() {
	    public XwContactProperty createFromParcel(Parcel in) {
	        return new XwContactProperty(in);
	    }

	    public XwContactProperty[] newArray(int size) {
	        return new XwContactProperty[size];
	    }
	};

	@Override
	public boolean isContentChanged(IXwDiffableItem newItem) {
		XwContactProperty newProp = (XwContactProperty) newItem;
		
		if((value != null && !value.equals(newProp.value)) ||
				(label != null && !label.equals(newProp.label)) ||
				(data != null && !data.equals(newProp.data))) {
			return true;
		}
		
		return false;
	}

	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	public void setFolderId(long folderId){
		this.folderId = folderId;
	}
}
