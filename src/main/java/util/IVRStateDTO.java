/*
 * Holds one IVR menu transition loaded from a vbIvrMenu row: the state and keys it matches, the
 * state and action that follow, and the file, input length, function code, recording time and DTMF
 * stream flag for that action.
 */
package util;

public class IVRStateDTO {
	
	public int serviceID;
    public int currentState;
    public String pressedKeys;
    public int nextState;
    public int actionType;
    public String fileToPlay;
    public int inputLength;
    public int exucuteFunctionName;
    public int recordingTimeInSec;
    public int imHasDTMFStream;
    
    @Override
    public String toString(){
    	String out="IVRStateDTO";
    	
    	out += " | currentState = " + currentState;
    	out += " | pressedKeys = " + pressedKeys;
    	out += " | nextState = " + nextState;
    	out += " | actionType = " + actionType;
    	out += " | exucuteFunctionName = " + exucuteFunctionName;
    	out += " | fileToPlay = " + fileToPlay;
    	
    	return out;
    }


}
