/*
 * Package-private helpers that turn a serializable object into deflate-compressed bytes and back.
 * They take the same steps and use the same class filter as the static methods of CompressedCC.
 * decrunch expects bytes produced by crunch. Both print the exception and return null when the
 * stream fails.
 */
package Chat.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

class Crunch {
    
    //
    // La zip (crunch/decrunch) di una serie di dati...
    //

    public static byte[] crunch(Object obj) {
	try {
	    ByteArrayOutputStream b = new ByteArrayOutputStream();
	    DeflaterOutputStream d = new DeflaterOutputStream(b);
	    ObjectOutputStream ostr = new ObjectOutputStream(d);
	    ostr.writeObject(obj);
	    // Must close before reading b: closing finishes the deflate stream so the last compressed
	    // data is flushed into b.
	    ostr.close();
	    return b.toByteArray();
	} catch (IOException ioe) { 
	    ioe.printStackTrace(); 
	} 
	return null; 
    }

    public static Object decrunch(byte[] data) {
	try {
	    ObjectInputStream s = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(data))) {
		// Runs for each class descriptor read, superclasses included; a rejected name aborts
		// readObject and leads to the null return below.
		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		    if (!isAllowedClass(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "classe non ammessa");
		    }
		    return super.resolveClass(desc);
		}
	    };
	    return s.readObject();
	} catch (Exception e) {
	    e.printStackTrace(); 
	} 
	return null; 
    }

    private static final String[] ALLOWED_CLASSES = {
	"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
	"java.lang.Short", "java.lang.Byte", "java.lang.Character", "java.lang.Boolean",
	"java.lang.Double", "java.lang.Float", "java.util.Vector", "java.util.Hashtable"
    };

    private static boolean isAllowedClass(String name) {
	String n = name;
	boolean array = false;
	while (n.startsWith("[")) {
	    n = n.substring(1);
	    array = true;
	}
	if (array) {
	    // A single remaining letter is a primitive element code, so arrays such as int[] ("[I")
	    // pass.
	    if (n.length() == 1) return true;
	    // Unwraps "Lname;" so object arrays are checked by their element class name.
	    if (n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
	    if (n.equals("java.lang.Object")) return true;
	}
	// Names under the Chat. prefix pass without consulting the list.
	if (n.startsWith("Chat.")) return true;
	for (int i = 0; i < ALLOWED_CLASSES.length; i++) {
	    if (ALLOWED_CLASSES[i].equals(n)) return true;
	}
	return false;
    }
}
