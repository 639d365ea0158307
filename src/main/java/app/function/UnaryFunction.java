/*
 * A function of one argument.
 */
package app.function;

public interface UnaryFunction {
    Object apply(Object obj);
}
