/*
 * Models one automation rule: a condition, which can be a contact call, a battery level, a time
 * interval or a location, paired with a resulting sound profile, an active flag and a mode code.
 * pack flattens a rule into ten '$'-separated fields, writing "NULL" for fields the condition does
 * not use. unPack reads the same positions back, so the two methods must change together.
 * getDescription and the interval id methods build readable text and integer keys from the stored
 * fields.
 */
package com.drarirel.autoprofile.models;

import com.drarirel.autoprofile.activities.AddRuleActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Rule {
	
    public static final String RULES_PREF="rulesPref";
	public static final String SETTINGS_PREF="settingsPref";
	public static final String LOCATIONS_PREF="locationsPref";

	
	/**
	 * Values 1 to 3 name sound profiles and 4 to 7 name condition types. idToString maps either
	 * set to text.
	 */
	public static final byte SOUND = 1;
	public static final byte VIB = 2;
	public static final byte MUTE = 3;
	public static final byte CONTACTS = 4;
	public static final byte BATTERY = 5;
	public static final byte INTERVAL = 6;
	public static final byte LOC = 7;

	private boolean active=false;
	/**
	 * These defaults keep the objects non-null, so getDescription, pack and unPack can call into
	 * them without checks. unPack fills them in place.
	 */
	private MyContact tempContact = new MyContact("","");
	private GeoFence tempGeoFence = new GeoFence();
	private int batteryLevel=0;
	private byte currModeCode = 0;
	/**
	 * These stay null until they are set or unpacked. They must be present before the interval id
	 * methods run or an INTERVAL rule is described or packed.
	 */
	private GregorianCalendar intervalStart ;
	private GregorianCalendar intervalEnd ;
	private byte conditionCode=0;
	private byte resCode=0;
	
	

	public GeoFence getTempGeoFence() {
		return tempGeoFence;
	}

	public void setTempGeoFence(GeoFence tempGeoFence) {
		this.tempGeoFence = tempGeoFence;
	}

	public byte getCurrModeCode() {
		return currModeCode;
	}

	public void setCurrModeCode(byte currModeCode) {
		this.currModeCode = currModeCode;
	}



	public GregorianCalendar getIntervalEnd() {
		return intervalEnd;
	}

	public void setIntervalEnd(GregorianCalendar intervalEnd) {
		this.intervalEnd = intervalEnd;
	}

	public GregorianCalendar getIntervalStart() {
		return intervalStart;
	}

	public void setIntervalStart(GregorianCalendar intervalStart) {
		this.intervalStart = intervalStart;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public byte getConditionCode() {
		return conditionCode;
	}

	public void setConditionCode(byte conditionCode) {
		this.conditionCode = conditionCode;
	}

	public byte getResCode() {
		return resCode;
	}

	public void setResCode(byte resCode) {
		this.resCode = resCode;
	}

	public MyContact getTempContact() {
		return tempContact;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	
/**
 * Appends the clause that matches conditionCode, then the result profile. For example, a battery
 * rule at 20 with resCode VIB gives "When Battery level reaches 20 %. Turn on Vibration Profile."
 * An unrecognised condition yields only the result sentence.
 */
public String getDescription(){			
		StringBuilder temp=new StringBuilder();	
		if( conditionCode == CONTACTS){
			temp.append("When ").append(idToString(conditionCode));
			temp.append(" (Name: ").append(tempContact.getName()).append(" and Phone(s): ")
			.append(tempContact.getPhone()).append(")");
		}
		if( conditionCode == BATTERY){
			temp.append("When ").append(idToString(conditionCode));
			temp.append(" reaches ").append(batteryLevel).append(" %");
		}
		if( conditionCode == LOC ){
			temp.append("When entering a perimeter of ").append(tempGeoFence.getRadius())
			.append(" meters of location: ").append(tempGeoFence.getName());
		}
		if( conditionCode == INTERVAL ){			
			temp.append("During the interval from ");
			temp.append(AddRuleActivity.calendarToString(intervalStart));
			temp.append(" to ");
			temp.append(AddRuleActivity.calendarToString(intervalEnd));

		}
		temp.append(". Turn on ").append(idToString(getResCode())).append(" Profile.");		
	return temp.toString();			
}

/**
 * Unrecognised codes, including 0, the default for a new rule, fall through to "Unknown Code".
 */
public String idToString(byte input){
	String temp;
	switch(input){
	case SOUND : temp = "Normal"; break; 
	case VIB   : temp = "Vibration"; break;
	case MUTE  : temp = "Silent"; break;
	case CONTACTS	: temp = "Contact called";  break;
	case BATTERY	:temp = "Battery level"; break;
	case LOC	 	: temp = "Location";  break;
	case INTERVAL	: temp = "Interval of time"; break;
	default : temp = "Unknown Code";break;
	}

	return temp;

}

/**
 * Field order is fixed: condition, result, mode, active as 1 or 0, contact name, contact phone,
 * battery level, geofence, interval start, interval end. For example, an active battery rule at 15
 * with result 3 and mode 0 gives "5$3$0$1$NULL$NULL$15$NULL$NULL$NULL".
 */
public String pack(){
	StringBuilder myString = new StringBuilder();
	String delimiter = "$";
	myString.append(conditionCode).append(delimiter).append(resCode).append(delimiter)
	.append(currModeCode).append(delimiter);// first 3 codes
	
	if(active)
		myString.append(1).append(delimiter);
	else
		myString.append(0).append(delimiter);
	
	if(conditionCode == CONTACTS ){
		myString.append(tempContact.getName()).append(delimiter)
		.append(tempContact.getPhone()).append(delimiter);
	}else{
		myString.append("NULL").append(delimiter).append("NULL").append(delimiter);
	}
	
	if( conditionCode == BATTERY){
		myString.append(batteryLevel).append(delimiter);			
	}else{
		myString.append("NULL").append(delimiter); 
	}
	if(conditionCode == LOC){
		myString.append(tempGeoFence.pack()).append(delimiter);
	}else{
		myString.append("NULL").append(delimiter);
	}
	
	if( conditionCode == INTERVAL ){
		myString.append(AddRuleActivity.calendarToString(intervalStart)).append(delimiter);
		// No delimiter follows the last field, so the string ends with the interval end or with
		// NULL.
		myString.append(AddRuleActivity.calendarToString(intervalEnd));
		
	}else{
		myString.append("NULL").append(delimiter).append("NULL");
	}
	
	return myString.toString();	
}
public void unPack(String packedRule){

	// '$' is a regex metacharacter, so it is placed in a character class to split on the literal
	// sign.
	String[] mySplit =packedRule.split("[$]");
	
	conditionCode=Byte.decode(mySplit[0]);
	resCode = Byte.decode(mySplit[1]);
	currModeCode = Byte.decode(mySplit[2]);
	// Only the block that matches conditionCode reads its positions. Fields that belong to other
	// condition types keep their current values.
	active = mySplit[3].charAt(0) == '1';
	
	if(conditionCode == CONTACTS){
		tempContact.setName(mySplit[4]);
		tempContact.setPhone(mySplit[5]);
		}
	if(conditionCode == BATTERY){
		batteryLevel = Integer.parseInt(mySplit[6]);
		}
	if(conditionCode == LOC){
		tempGeoFence.unPack(mySplit[7]);
		}
	if(conditionCode == INTERVAL){
		
		intervalStart = AddRuleActivity.stringToCalendar(mySplit[8]);
		intervalEnd = AddRuleActivity.stringToCalendar(mySplit[9]);			
		}
}

/**
 * Concatenates hour and two-digit minute, for example 9:05 gives "905" and 13:30 gives
 * "1330", then parses the result as an int. This requires intervalStart to be set.
 */
public int getUniqueIntervalStartId(){
	int hourOfTheDayStart = intervalStart.get(Calendar.HOUR_OF_DAY);
	int minutesStart = intervalStart.get(Calendar.MINUTE);
	StringBuilder temp = new StringBuilder();
	temp.append(hourOfTheDayStart).append(minutesStart < 10 ? "0" : "").append(minutesStart);
	
	return Integer.parseInt(temp.toString());
}

/**
 * Uses the same encoding as the start id, applied to intervalEnd. For example, 23:59 gives 2359
 * and 0:07 gives "007", which parses to 7, so ids range from 0 to 2359.
 */
public int getUniqueIntervalEndId(){
	int hourOfTheDayEnd = intervalEnd.get(Calendar.HOUR_OF_DAY);
	int minutesEnd = intervalEnd.get(Calendar.MINUTE);
	StringBuilder temp = new StringBuilder();
	temp.append(hourOfTheDayEnd).append(minutesEnd < 10 ? "0" : "").append(minutesEnd);
	
	return Integer.parseInt(temp.toString());
}

}
