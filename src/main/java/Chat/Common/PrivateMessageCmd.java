/*
 * Command delivering a private message to one client. The sender, the text and the face and type
 * values are passed unchanged to showPrivateMessage.
 */
package Chat.Common;

/** inviare un messaggio ad un utente individuale.
 */
public class PrivateMessageCmd extends ClientCommand {
    private String from;
    private String msg;
    private Integer face; 
    private Integer type;
    
    public PrivateMessageCmd(String from_, String msg_, Integer face_, Integer type_) {
        from = from_;
        msg = msg_;
        face = face_; 
        type = type_;
    } 

    public void executeOn(ClientInterface client) {
        client.showPrivateMessage(from, msg, face, type);
    }
}
