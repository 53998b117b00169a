package functions

import kotlin.jvm.internal.FunctionBase

/**
* Function that accepts any number of arguments.
*/

public interface VarargFunction : Function<Any?>, FunctionBase<Any?> {
	/**
	 * Takes any number of arguments, of any type, nulls included.
	 */
	operator fun invoke(vararg args: Any?): Any?
}
