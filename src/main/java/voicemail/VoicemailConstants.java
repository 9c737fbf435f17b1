/*
 * Integer codes for voicemail operations, numbered in order from 5001 to 5017, one per request.
 * They cover reading unread or saved messages, stepping to the next or previous message, deleting
 * a message, checking or changing a PIN, deactivating an account, and setting or cancelling
 * auto-delete.
 */
package voicemail;

public class VoicemailConstants {
    public static final int Function_GetUnreadMsgCount = 5001;
    public static final int Function_GetSavedMsgCount = 5002;
    public static final int Function_GetSavedMsg = 5003;
    public static final int Function_GetUnreadMsg = 5004;
    public static final int Function_GetNewlyTypedPIN = 5005;
    public static final int Function_CheckAccountStatus = 5006;
    public static final int Function_CheckPIN = 5007;
    public static final int Function_ChangePIN = 5008;
    public static final int Function_GetNextUnreadMsg = 5009;
    public static final int Function_GetPrevUnreadMsg = 5010;
    public static final int Function_DeleteVoicemail = 5011;
    public static final int Function_GetNextSavedMsg = 5012;
    public static final int Function_GetPrevSavedMsg = 5013;
    public static final int Function_DeactivateAccount = 5014;
    public static final int Function_AutoDeleteMsg = 5015;
    public static final int Function_CancelAutoDelete = 5016;
    public static final int Function_ResetCurrentVoicemailID = 5017;
}
