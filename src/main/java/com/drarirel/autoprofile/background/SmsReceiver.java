/*
 * Lets a text message switch the ringer mode or turn Wi-Fi or Bluetooth on or off. The message
 * must be a password followed by two characters. On each broadcast, onReceive rereads the feature
 * flag and password from the settingsPref preferences and rebuilds the message from its PDUs. It
 * then splits the text with mySplit and dispatches on the component character to one of the three
 * control methods. Those methods fetch their system service lazily and cache it in a field, using
 * the context that onReceive stores, so they rely on onReceive having set it first.
 */
package com.drarirel.autoprofile.background;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver{
	

	// This section is to receive and process SMS
	
	Context context;
	SharedPreferences settingsPref;
	boolean useSMS;
	String password;

	String action= "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * The second-to-last character of the message is compared with these ids: indexes 0 to 2
	 * select a ringer mode, 3 selects Wi-Fi and 4 selects Bluetooth.
	 */
	String [] osComponents ={ "1","2","3","4","5"}; // Normal,Vibration,Mute,Wifi,Bluetooth

	// splits the message into password, component id and requested state (last two characters)
	private String[] mySplit(String message){
		String[] myDeli = new String[3];
		myDeli [0]= message.substring(0, message.length()-2);
		myDeli [1]= Character.toString(message.charAt(message.length()-2));
		myDeli [2]= Character.toString(message.charAt(message.length()-1));	

		return myDeli; 
	}
	@Override
	public void onReceive(Context context, Intent intent) {

		this.context=context;
		settingsPref=context.getSharedPreferences("settingsPref", Context.MODE_PRIVATE);
		useSMS=settingsPref.getBoolean("SMSFeature", false);
		password = settingsPref.getString("password", "");
		if(useSMS && intent != null && intent.getAction().equals(action) ){

			Bundle bundle = intent.getExtras();

			if(bundle == null){ return; }

			try {
				Object[] pdus  = (Object[]) bundle.get("pdus");
				SmsMessage[] msgs = new SmsMessage[pdus.length];
				int len = msgs.length;
				String msgBody = "";
				// msgBody is replaced on each pass, so the text that gets split is the body of the
				// last PDU.
				for(int i = 0; i < len; i++){
					msgs[i] =  SmsMessage.createFromPdu((byte[])pdus[i]);
					msgBody=msgs[i].getMessageBody();
				}

				String[] tokens = mySplit(msgBody);

				// Checking for an empty password matters because a two-character message yields an
				// empty first token, which would otherwise match an unset password.
				if(tokens.length ==3 && !password.isEmpty() && tokens[0].equals(password)){ // split to password , action (profile or service) , stateToTurnTo(fixed length)

					// These are separate ifs, but the token is a single character, so at most one
					// of them matches.
					if(tokens[1].equalsIgnoreCase(osComponents[0])){ // to change sound profile
						turnOnSoundProfile(0);
					}
					if(tokens[1].equalsIgnoreCase(osComponents[1])){ // to change sound profile
						turnOnSoundProfile(1);
					}
					if(tokens[1].equalsIgnoreCase(osComponents[2])){ // to change sound profile
						turnOnSoundProfile(2);
					}			
					if(tokens[1].equalsIgnoreCase(osComponents[3])){ // to control wifi state
						// The third token sets the state: "1" turns the radio on and any other
						// character turns it off. The sound profile branches ignore it.
						controlWifi(stringToBoolean(tokens[2]));
					}	

					if(tokens[1].equalsIgnoreCase(osComponents[4])){ // to control bluetooth state
						controlBluetooth(stringToBoolean(tokens[2]));
					}

				}

			} catch(Exception e){

			}                 

		}
	}

	
	
	AudioManager audioManager;
	private void turnOnSoundProfile(int soundProfileId) {
		if(audioManager == null){
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		switch(soundProfileId){
		case 0:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL); 
			break;
		case 1:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
		case 2:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;

		}


	}
	
	WifiManager wifiManager;
	private void controlWifi(boolean state){
		if(wifiManager==null){
			// The Wi-Fi service comes from the application context. The enable or disable call is
			// made only when the current state differs from the requested one.
			wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		}
		if(state && !wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);
		if(!state && wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(false);
	}
	
	BluetoothAdapter bluetoothAdapter;
	private void controlBluetooth(boolean state){
		if(bluetoothAdapter==null){
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if(state && !bluetoothAdapter.isEnabled())
			bluetoothAdapter.enable();
		if(!state && bluetoothAdapter.isEnabled())
			bluetoothAdapter.disable();
	}

	private boolean stringToBoolean(String state) {

		return state.equalsIgnoreCase("1");
	}

}
