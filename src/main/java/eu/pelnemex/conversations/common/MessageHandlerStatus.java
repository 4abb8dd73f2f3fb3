/*
 * Per-instance flags, one per message category, all false after construction; the static strings
 * repeat the flag field names as category identifiers.
 */
package eu.pelnemex.conversations.common;

public class MessageHandlerStatus {

	//好友请求
	public static final String TYPE_FRIEND="FRIEND_REQUEST_MESSAGE";
	//信息
	public static final String TYPE_CONVERSATION="CONVERSATION_MESSAGE";
	//系统
	public static final String TYPE_SYSTEM="SYSTEM_MESSAGE";

	public boolean FRIEND_REQUEST_MESSAGE=false;
	public boolean CONVERSATION_MESSAGE=false;
	public boolean SYSTEM_MESSAGE=false;
	
	public MessageHandlerStatus(){
		
	}
	
}
