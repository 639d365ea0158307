/*
 * Base of the function objects, recording how many arguments they take.
 */
package app.runtime;

public abstract class AbstractFunction {
    public final int arity;

    public AbstractFunction(int arity) {
        this.arity = arity;
    }
}
