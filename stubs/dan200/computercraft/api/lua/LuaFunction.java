// Stand-in for ComputerCraft: dan200.computercraft.api.lua.LuaFunction, marks a method callable from Lua.
package dan200.computercraft.api.lua;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    /**
     * Unlike ComputerCraft's annotation, this one has no list of Lua names, so the Java method
     * name is the only name.
     */
    boolean mainThread() default false;
}
