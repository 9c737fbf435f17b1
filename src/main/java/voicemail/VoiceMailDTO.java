package voicemail;

// a row of vbVmUser: the voicemail settings of an account
public class VoiceMailDTO {
	public long accountID;
	public int status;
	public String voiceMailPassword;
	public boolean vuAutoDeleteOldMail;
	public String vuEmailID;
	public int vuForwardToEmail;
	public boolean voiceMailWhenUnreachable;
	public boolean voiceMailWhenUnAnswered;
	public boolean voiceMailWhenBusy;
	public boolean alwaysFowardToVoiceMail;
}
