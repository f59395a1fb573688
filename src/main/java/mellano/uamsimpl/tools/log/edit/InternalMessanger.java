package mellano.uamsimpl.tools.log.edit;

/**
 * (type, code, text) messages between the editor's parts, as in the admin's WMessanger:
 * type 0 = event, 1 = error, 2 = command ("ENABLE"/"DISABLE").
 */
interface InternalMessanger {

	void setListener(InternalMessanger listener);

	void sendMsg(int msg_type, int msg_code, String msg);

	void receiveMsg(int msg_type, int msg_code, String msg);
}
