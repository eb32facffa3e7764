/*
 * A single-method contract that turns a string into a value of type I.
 */
package unnamed;

public interface Parser<I> {

	I parse(String in);
}
