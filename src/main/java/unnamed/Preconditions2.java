/*
 * Two guards that throw IllegalStateException: checkState when the flag is false, and checkNotNull
 * when the reference is null, appending " is null" to the given text.
 */
package unnamed;

public class Preconditions2 {
	
	public static void checkState(final boolean expression, final String errorMessageTemplate) {
	    if (!expression) {
	      throw new IllegalStateException(errorMessageTemplate);
	    }
	  }

	public static void checkNotNull(final Object reference, final String errorMessageTemplate) {
	    if (reference == null) {
	      throw new IllegalStateException(errorMessageTemplate+" is null");
	    }
	    
	}
}
