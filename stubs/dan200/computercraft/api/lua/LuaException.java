// Stand-in for ComputerCraft: dan200.computercraft.api.lua.LuaException, an error raised to the Lua caller.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
