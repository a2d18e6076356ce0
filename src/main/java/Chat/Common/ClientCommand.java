/*
 * Base for serializable commands that act on a client by calling one ClientInterface method from
 * executeOn.
 */
package Chat.Common;

import java.io.Serializable;

public abstract class ClientCommand implements Serializable, Cloneable {
	public abstract void executeOn(ClientInterface client) ;
}
