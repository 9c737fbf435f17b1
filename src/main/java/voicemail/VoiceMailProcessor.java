/*
 * Runs the voicemail menu for one call. It reads the caller's collected DTMF from the Dialog,
 * looks up the next IVR state in IVRStateRepository and acts on that state's action type. Execute
 * (1001) and goto (1002) actions query or change the mailbox through VoiceMailDAO, then loop again
 * with a 0 or 1 result fed back as the key. Input, disconnect and unknown actions send the queued
 * audio files through DTMFProcessor and return. The Dialog carries state between invocations:
 * ivrCurrentState, the stored digit stream in m_TerToUserName, and the pair
 * terminatingSenderPortInt/packageID, which marks whether unread (1) or saved (2) messages are
 * being browsed and which message is current.
 */
package voicemail;

import java.util.ArrayList;
import java.util.Arrays;

import messageprocessor.DTMFProcessor;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import state.Dialog;

import util.IVRStateDTO;
import util.IVRStateRepository;
import util.NumberPlay;

/**
 * <p>Title: VoiceMailProcessor</p>
 * <p>Description: voice mail business logic</p>
 */

public class VoiceMailProcessor {

	private static Logger logger = Logger.getLogger(VoiceMailProcessor.class);
	/**
	 * Set once by createInstance. getInstance reads it without a lock and calls the synchronized
	 * creator only while it is still null.
	 */
	static VoiceMailProcessor voicemailProcessor = null;

	ArrayList<String> fileList = new ArrayList<String>();

	/**
	 * <p>Function: getInstance</p>
	 * <p>Description: returns objects of its own class</p>
	 * @return VoiceMailProcessor
	 */
	public static VoiceMailProcessor getInstance() {
		if (voicemailProcessor == null) {
			createInstance();
		}
		return voicemailProcessor;
	}

	/**
	 * <p>Function: createInstance</p>
	 * <p>Description: creates objects of its own class</p>
	 * @return void
	 */
	private static synchronized void createInstance() {
		// Checked again under the class lock, so two threads that both saw null in getInstance
		// still end up with a single instance.
		if (voicemailProcessor == null) {
			voicemailProcessor = new VoiceMailProcessor();
		}
	}

	/**
	 * <p>Function: processVoiceMail</p>
	 * <p>Description: processes DTMF collected from sender, and perform SP routines accordingly</p>
	 * @param dialog: dialog object, contains necessary information about the call.
	 * @param mediaProxyMessageBuffer: playback request message will be stored in this buffer.
	 * @return void
	 */

	public void processVoiceMail(Dialog dialog, byte[] mediaProxyMessageBuffer) {

		int actionType = 0;
		int functionName = 0;
		// -1 means the key comes from the caller's DTMF. After an execute or goto pass it holds 0
		// or 1, and the next loop pass uses that digit as the key.
		int externalOutput = -1;
		int curState = 0;
		String playFile = "";
		String keyPress = "";
    	long currentVoicemailID = 0;
		boolean disconnectTheCall = false;

		// Not cleared between loop passes, so prompts and number files queued by execute passes
		// accumulate and are played together when a later input, disconnect or default action
		// sends them.
		ArrayList<String> fileList = new ArrayList<String>();
		logger.info("VoiceMailProcessor is called from Switch. DTMF received: "+ dialog.dtmfArray.toString());

		// Check if account is inactive. If so answer with a message.
		VoiceMailDAO user = new VoiceMailDAO();
		// An inactive account gets the wrong-number prompt with the disconnect flag set to true,
		// and no IVR state is looked up.
		boolean isActive = user.checkAccountStatus(dialog.m_orgClientID);
		if ( !isActive ){
			logger.info("Your voicemail account is not active. Please contact your administrator and try again later.");
			fileList.add("you-dialed-wrong-number-pls-check-and-redial");
			DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, mediaProxyMessageBuffer, true);

			return;
		}
		// Each pass performs one state transition. Execute and goto passes fall through and loop
		// again, and every other path returns after queuing playback or on an error.
		while(true) {
		
			if (externalOutput != -1)
				keyPress = externalOutput+"";//Will be used when only Y/N input required.
			else {

				// No collected digits and the string "11" are both treated as wrong input, which
				// replays the last prompt.
				if (dialog.dtmfArray.toString().length() == 0 || "11".equals(dialog.dtmfArray.toString())) {
					playMediaForWrongDTMF(dialog, mediaProxyMessageBuffer);
					return;
				}
				keyPress = dialog.dtmfArray.toString();
			}

			logger.info("While loop - keyPress : "+ keyPress);
			curState = dialog.ivrCurrentState;

			// The key "10" is looked up as "*" and skips the stream check below.
			if ("10".equals(keyPress))
				keyPress = "*";

			else {// go only if dtmf code is not *
				/*
				 * Part of IMHasDTMFStream.
				 */
				try {
					// If the current state's "#" transition is flagged imHasDTMFStream, the whole
					// collected digit string is treated as one stream. The key becomes "#" and the
					// digits are saved in m_TerToUserName for the functions that read them later
					// (5005, 5007, 5008).
					IVRStateDTO nextStateForInputStream = IVRStateRepository.getInstance().getIVRNextState(1, curState, "#");
					if (nextStateForInputStream != null && nextStateForInputStream.imHasDTMFStream==1) {
						keyPress = "#";
						dialog.m_TerToUserName = dialog.dtmfArray.toString().getBytes();
					}
				}
				catch (Exception e)
				{
					// A failed stream check is only logged, and the pass continues with the key it
					// already had.
					logger.fatal("processVoiceMail exception! in DTMF Stream checking.", e);
				}
			}

			try {
				logger.info("Getting next state: "+ 1+"::"+curState+ "::"+ keyPress);				
				// A null result means this state has no transition for the key, so the caller
				// hears the wrong-input prompt and stays in the current state.
				IVRStateDTO nextState = IVRStateRepository.getInstance().getIVRNextState(1, curState, keyPress);

				if (nextState == null) {
					playMediaForWrongDTMF(dialog, mediaProxyMessageBuffer);
					return;
				}
				else {
					logger.info("IVRState: "+ nextState.toString());
				}

				actionType = nextState.actionType;
				functionName = nextState.exucuteFunctionName;
				// Records the transition just taken as "1|state|key", for example "1|12|3" for
				// state 12 and key 3. playMediaForWrongDTMF passes this back to the repository to
				// replay that transition's prompt.
				dialog.terminatingSenderIpStr = "1|"+ curState + "|" + keyPress;

				switch(actionType) {

				// Input arrow found
				case 1006:
					logger.info("Play instruction files. Input DTMF.");

					playFile = nextState.fileToPlay;
					// The state's prompt is appended after anything queued by earlier execute
					// passes. Playback continues without disconnecting, and the state advances so
					// that the next DTMF is matched against the new state.
					fileList.add(playFile);
					printFileList("Action_Inputs", fileList);

					DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, mediaProxyMessageBuffer, disconnectTheCall);
					externalOutput = -1;
										
					resetDialogObj(dialog, nextState);
					return;

					// Input DTMF stream
				case 1008:

					logger.info("Playing instruction files. Input DTMF Stream.");

					playFile = nextState.fileToPlay;
					fileList.add(playFile);
					printFileList("Action_Inputstream", fileList);
					
					DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, mediaProxyMessageBuffer, disconnectTheCall);
					externalOutput = -1;
				
					//Update curState in dialog and clear the stored input.
					resetDialogObj(dialog, nextState);
					// Zeroes the stored stream digits in place; the array keeps its length.
					Arrays.fill(dialog.m_TerToUserName, (byte) 0);
					return;

				case 1000:

					// No work for this action. The state advances and the loop continues with
					// externalOutput unchanged.
					break;

					//call disconnect.
				case 1011:					
					externalOutput = -1;
					
					printFileList("Action_Inputs", fileList);
					// Plays whatever earlier passes queued, with the disconnect flag set to true.
					DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, mediaProxyMessageBuffer, true);
					resetDialogObj(dialog, nextState);
					
					return;

				case 1001: //Any  EXECUTE action
					// Each execute function only adds files to the queue or updates the browse
					// position. Playback happens later, when an input or disconnect state is
					// reached.
					VoiceMailDAO mailboxDAO = new VoiceMailDAO();
					//no function to execute, just play the file.
					if (functionName == 0) {						
						playFile = nextState.fileToPlay;
						fileList.add(playFile);
					}
					else if (functionName == 5001) {						
						int count = mailboxDAO.getUnreadMessageCount(dialog.m_orgClientID);
						logger.info("GetUnreadMsgCount: "+ count);
						NumberPlay.convertNumberToFileNames(count, dialog.m_ivrLanguage, fileList);						
					}

					else if (functionName == 5002) {						
						int count = mailboxDAO.getSavedMsgCount(dialog.m_orgClientID);
						logger.info("GetSavedMsgCount: "+ count);
						NumberPlay.convertNumberToFileNames(count, dialog.m_ivrLanguage, fileList);						
					}

					else if (functionName == 5003) {						
						// Uses the current message id only while saved messages are being browsed
						// (mode 2) and one is current, and otherwise starts from 0. For example,
						// mode 1 with packageID 7 gives 0. The & operator on two booleans is a
						// logical AND that evaluates both sides.
						currentVoicemailID = (dialog.terminatingSenderPortInt == 2) & dialog.packageID>0 ? dialog.packageID : 0;// & : AND.
						VmMailboxDTO mail = mailboxDAO.getSavedMsg(dialog.m_orgClientID, currentVoicemailID);
						// The sender's number is queued before the message file, so it is
						// announced first.
						getMailEnvelope(dialog, fileList, mail);
						if (mail != null) {//If mail found, prepare returning values.
						playFile = mail.getViFileName();
						fileList.add(playFile);
						dialog.terminatingSenderPortInt = 2;
						dialog.packageID = mail.getViID();
						}
						else {//If mail not found, prepare return values.
						// Stays in saved mode with no current message, so the next saved-message
						// lookup starts from 0.
						dialog.terminatingSenderPortInt = 2;
						dialog.packageID = 0;
						}
					}
					else if (functionName == 5004) {						
						currentVoicemailID = (dialog.terminatingSenderPortInt == 1) & dialog.packageID>0 ? dialog.packageID : 0;// & : AND.
						VmMailboxDTO mail = mailboxDAO.getUnreadMsg(dialog.m_orgClientID, currentVoicemailID);
						getMailEnvelope(dialog, fileList, mail);
						if (mail != null) {//If mail found, mark it read and prepare returning values.
						playFile = mail.getViFileName();
						fileList.add(playFile);
						// Fetching an unread message marks it read right away, before the queued
						// file has been played.
						mailboxDAO.makeReadByVoicemailID(mail.getViID());
						dialog.terminatingSenderPortInt = 1;
						dialog.packageID = mail.getViID();
						}
						else {//If mail not found, prepare return values.
						dialog.terminatingSenderPortInt = 1;
						dialog.packageID = 0;
						}
						logger.info("GetNextUnreadMsg: terminatingSenderPortInt & dialog.packageID: "+dialog.terminatingSenderPortInt+":"+dialog.packageID);
					}
					
					else if (functionName == 5005) {
						//for inputstream, the digits were stored in dialog as byte[].
						String inputStr = new String(dialog.m_TerToUserName);
						
						logger.info("inputStr: "+ inputStr);
						
						//each DTMF is separately taken and converted to integer.
						for (int i=0; i<inputStr.length(); i++)
							NumberPlay.convertNumberToFileNames(Integer.parseInt(Character.toString(inputStr.charAt(i))), dialog.m_ivrLanguage, fileList);					
					}

					// Every execute function, including one that matched no branch, leads to the
					// state's "0" transition on the next pass.
					externalOutput = 0;
					break;

				// Each goto function turns a success or non-empty result into key 1 and anything
				// else into key 0, so the IVR table chooses the branch. A function number that
				// matches no branch leaves externalOutput as it was.
				case 1002: //Any  GOTO action
					boolean ret;
					VoiceMailDAO userDAO = new VoiceMailDAO();
					if (5007 == functionName) {						
						String inputStr = new String(dialog.m_TerToUserName);
						ret = userDAO.checkPin(dialog.m_orgClientID, inputStr);

						logger.info("Function_CheckPIN is called:"+ ret);
						externalOutput = (ret) ? 1 : 0;						
						// Clears the entered PIN so that it is not reused by the next stream
						// input.
						Arrays.fill(dialog.m_TerToUserName, (byte) 0);//to make the variable empty for next input.
					}
					else if (5008 == functionName) {						
						String inputStr = new String(dialog.m_TerToUserName);
						ret = userDAO.changePIN(dialog.m_orgClientID, inputStr);
						logger.info("Function_ChangePIN is called:"+ ret);
						externalOutput = (ret) ? 1 : 0;						
						Arrays.fill(dialog.m_TerToUserName, (byte) 0);//to make the variable empty for next input.
					}
					
					else if (5014 == functionName) {																
						ret = userDAO.deactivateAccount(dialog.m_orgClientID);

						externalOutput = (ret) ? 1 : 0;						
					}
					else if (5015 == functionName) {																
						ret = userDAO.autoDeleteMsg(dialog.m_orgClientID);

						externalOutput = (ret) ? 1 : 0;						
					}
					else if (5016 == functionName) {																
						ret = userDAO.cancelAutoDelete(dialog.m_orgClientID);

						externalOutput = (ret) ? 1 : 0;						
					}
					
					else if (5001 == functionName) {
						
						int msgCount = userDAO.getUnreadMessageCount(dialog.m_orgClientID);						
						// Used as a yes/no test: key 1 when any unread message exists.
						externalOutput = (msgCount>0) ? 1 : 0;
					}
					
					else if (5009 == functionName) {	
						// Continues from the current unread message only in unread mode, and
						// otherwise asks for the first unread message from 0.
						currentVoicemailID = (dialog.terminatingSenderPortInt == 1) & dialog.packageID>0 ? dialog.packageID : 0;// & : AND.
						logger.info("GetNextUnreadMsg: terminatingSenderPortInt & dialog.packageID: "+dialog.terminatingSenderPortInt+":"+dialog.packageID);
						
						VmMailboxDTO playMail = userDAO.getNextUnreadMsg(dialog.m_orgClientID, currentVoicemailID);						
						if (playMail != null) {
							externalOutput = 1;
							dialog.terminatingSenderPortInt = 1;						
							dialog.packageID = playMail.getViID();
						}
						else  {
							//end of list
							externalOutput = 0;
							dialog.terminatingSenderPortInt = 1;						
							dialog.packageID = 0;
						}				
						logger.info("dialog.terminatingSenderPortInt & dialog.packageID: "+dialog.terminatingSenderPortInt+":"+dialog.packageID);						
					}
					
					else if (5010 == functionName) {																
						
						currentVoicemailID = (dialog.terminatingSenderPortInt == 1) & dialog.packageID>0 ? dialog.packageID : 0;// & : AND.					
						VmMailboxDTO playMail = userDAO.getPrevUnreadMsg(dialog.m_orgClientID, currentVoicemailID);						
						if (playMail != null) {
							externalOutput = 1;
							dialog.terminatingSenderPortInt = 1;						
							dialog.packageID = playMail.getViID();
						}
						else  {
							//end of list
							externalOutput = 0;
							dialog.terminatingSenderPortInt = 1;						
							dialog.packageID = 0;
						}				
						logger.info("dialog.terminatingSenderPortInt & dialog.packageID: "+dialog.terminatingSenderPortInt+":"+dialog.packageID);
					}		
					
					else if (5002 == functionName) {
						
						int msgCount = userDAO.getSavedMsgCount(dialog.m_orgClientID);						
						externalOutput = (msgCount>0) ? 1 : 0;
					}
					

					//Delete Scenario
					else if (5011 == functionName) {
						// Deletes the current message whichever mode is active, then moves to the
						// next message in that same mode. If the mode is neither 1 nor 2,
						// packageID keeps the deleted id.
						currentVoicemailID = (dialog.packageID > 0 ) ? dialog.packageID : 0;//No need to  get terminating sender.
						boolean isDeleted = userDAO.deleteVoicemail(dialog.m_orgClientID, currentVoicemailID);
						externalOutput = (isDeleted) ? 1 : 0;

						//Delete : get next voicemail.
						if (dialog.terminatingSenderPortInt == 2) {
							VmMailboxDTO playMail = userDAO.getNextSavedMsg(dialog.m_orgClientID, currentVoicemailID);
							if (playMail != null) {							
								dialog.packageID = playMail.getViID();
							}
							else  {							
								dialog.packageID = 0;
							}
							dialog.terminatingSenderPortInt = 2;						
						}
						else if (dialog.terminatingSenderPortInt == 1){
							VmMailboxDTO playMail = userDAO.getNextUnreadMsg(dialog.m_orgClientID, currentVoicemailID);
							if (playMail != null) {							
								dialog.packageID = playMail.getViID();
							}
							else  {							
								dialog.packageID = 0;
							}	
							dialog.terminatingSenderPortInt = 1;
						}
					}

					else if (5012 == functionName) {	
						logger.debug("dialog.m_orgClientID & packageID: "+ dialog.m_orgClientID +" & "+dialog.packageID);
						currentVoicemailID = (dialog.terminatingSenderPortInt == 2) & dialog.packageID>0 ? dialog.packageID : 0;//& : AND.

						logger.info("Function_GetNextSavedMsg: terminatingSenderPortInt & dialog.packageID: "+dialog.terminatingSenderPortInt+":"+dialog.packageID);
						VmMailboxDTO playMail = userDAO.getNextSavedMsg(dialog.m_orgClientID, currentVoicemailID);
						if (playMail != null) {
							externalOutput = 1;
							dialog.terminatingSenderPortInt = 2;						
							dialog.packageID = playMail.getViID();
						}
						else  {
							//end of list
							externalOutput = 0;
							dialog.terminatingSenderPortInt = 2;						
							dialog.packageID = 0;
						}	
						logger.info("Function_GetNextSavedMsg: dialog.terminatingSenderPortInt & dialog.packageID: "+dialog.terminatingSenderPortInt+":"+dialog.packageID);
					}
					
					else if (5013 == functionName) {																
						
						currentVoicemailID = (dialog.terminatingSenderPortInt == 2) & dialog.packageID>0 ? dialog.packageID : 0;// & : AND.
				
						logger.info("Function_GetPrevSavedMsg: terminatingSenderPortInt & dialog.packageID: "+dialog.terminatingSenderPortInt+":"+dialog.packageID);
						VmMailboxDTO playMail = userDAO.getPrevSavedMsg(dialog.m_orgClientID, currentVoicemailID);
						if (playMail != null) {
							externalOutput = 1;
							dialog.terminatingSenderPortInt = 2;						
							dialog.packageID = playMail.getViID();
						}
						else  {
							//end of list
							externalOutput = 0;
							dialog.terminatingSenderPortInt = 2;						
							dialog.packageID = 0;
						}	
						logger.info("Function_GetPrevSavedMsg: dialog.terminatingSenderPortInt & dialog.packageID: "+dialog.terminatingSenderPortInt+":"+dialog.packageID);
					}			
					
					else if (5017 == functionName) {		
						// Forgets the current message, so the next next/previous lookup starts
						// from 0.
						currentVoicemailID = 0;
						dialog.packageID = 0;
						externalOutput = 1;
					}

					break;

				default:
					// Any action type without a case plays what is queued, disconnects and
					// advances the state.
					externalOutput = -1;					
					logger.info("No flow found. Exiting now ...");
					DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, mediaProxyMessageBuffer, true);
					resetDialogObj(dialog, nextState);
					
					return;
				}				

				// Only reached after 1000, 1001 and 1002. The state advances and the DTMF buffer
				// is cleared, while fileList and externalOutput carry into the next pass.
				resetDialogObj(dialog, nextState);
				actionType = 0;
				functionName = 0;
				playFile = "";
				curState = 0;

				currentVoicemailID = 0;
			}
			catch(Exception e)
			{
				// Any exception during a transition is logged and ends processing without queuing
				// playback. The dialog keeps its current state.
				logger.fatal("processVoiceMail exception!", e);
				return;
			}
		}//while true end
	}

	/**
	 * Logs the queued file names one per line under the given label.
	 */
	private void printFileList(String funcName, ArrayList<String> fileList) {
		logger.info(funcName+".File list: ");
		for(int i=0; i<fileList.size(); i++) {			
			logger.info(fileList.get(i));// printing file name one by one
		}
	}

	/**
	 * Moves the dialog to the transition's target state and empties the collected DTMF, ready for
	 * the next input.
	 */
	private void resetDialogObj(Dialog dialog, IVRStateDTO nextState) {
		dialog.ivrCurrentState = nextState.nextState;		 
		dialog.dtmfArray.reset();		
	}

	/**
	 * <p>Function: playMediaForWrongDTMF</p>
	 * <p>Description: plays a media asking the user to dial a correct DTMF</p>
	 * @param dialog : dialog object, contains necessary information about the call.
	 * @param mediaProxyMessageBuffer: playback request message will be stored in this buffer.
	 * @return void
	 */
	private void playMediaForWrongDTMF(Dialog dialog, byte[] mediaProxyMessageBuffer){		
		boolean disconnectTheCall = false;
		logger.info("IVRState not found. Wrong DTMF ...");
		
		// The wrong-input prompt is queued first, followed by the prompt of the last successful
		// transition when that transition has a non-empty prompt. Playback continues without
		// disconnecting, and the IVR state is not changed.
		ArrayList<String> fileList = new ArrayList<String>();
		fileList.add("you-dialed-wrong-number-pls-check-and-redial");
		//Play previous file
		try {
			IVRStateDTO nextState = IVRStateRepository.getInstance().getIVRNextState(dialog.terminatingSenderIpStr);			
			if (nextState != null && (nextState.fileToPlay != null && !nextState.fileToPlay.isEmpty()) ) {				
				fileList.add(nextState.fileToPlay);
			}
			DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, mediaProxyMessageBuffer, disconnectTheCall);
									
		}
		catch (Exception ex) {
			// If the lookup throws, nothing is played, not even the wrong-input prompt.
			logger.fatal("Previous state file not found.",ex);	
		}
	}

	/**
	 * <p>Function: getMailEnvelope</p>
	 * <p>Description: plays sender's phone number in the call</p>
	 * @param dialog : dialog object, contains necessary information about the call.
	 * @param fileList: file names to play are added to this list.
	 * @param mail: voicemail whose sender is played.
	 * @return void
	 */
	private void getMailEnvelope(Dialog dialog, ArrayList<String> fileList, VmMailboxDTO mail) {
		
		// No message means no envelope, and fileList is left unchanged.
		if (mail == null)
			return;
		
		try {
			// A sender id of 0, or one with no matching PIN entry, adds no envelope files.
			if (mail.getViSender() != 0) {
				int n = 0;
				logger.debug("Playing Senders number: ");
				PinDTO pinDTO =PinRepository.getInstance().getPinByAccountID(mail.getViSender());
				if (pinDTO !=null) {
					fileList.add("now_playing_voicemail_from");
					// The sender's PIN number is spoken digit by digit, so 4021 queues the
					// announcement and then the files for 4, 0, 2 and 1.
					String sender = pinDTO.pinNO+"";
					for (int i=0; i< sender.length(); i++)
					{
						n = Integer.parseInt(""+sender.charAt(i));
						NumberPlay.convertNumberToFileNames(n, dialog.m_ivrLanguage, fileList);
					}
				}
			}
		}
		catch(Exception ex) {
			// The error is logged without the exception. Any envelope files already added stay in
			// fileList and are still played.
			logger.fatal("Error while playing envelope ...");
		}
	}
}
