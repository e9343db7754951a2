// Stand-in for ComputerCraft: a minimal computer block position that finds peripherals through the
// computercraft:peripheral capability and calls their Lua functions by name.
package dan200.computercraft.shared.computer;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import java.lang.reflect.Method;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class MinimalComputer {
    public static final BlockCapability<IPeripheral, Direction> PERIPHERAL = BlockCapability.createSided(
            ResourceLocation.fromNamespaceAndPath("computercraft", "peripheral"), IPeripheral.class);
    private final Level level;
    private final BlockPos pos;

    public MinimalComputer(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** The peripheral on one side of the computer, as peripheral.wrap(side) would find it. */
    public IPeripheral peripheral(Direction side) {
        return level.getCapability(PERIPHERAL, pos.relative(side), side.getOpposite());
    }

    /** peripheral.call(side, method, ...): numbers arrive as Lua numbers (doubles). */
    public Object call(Direction side, String method, Object... args) throws LuaException {
        IPeripheral p = peripheral(side);
        if (p == null) throw new LuaException("No peripheral attached");
        for (Method m : p.getClass().getMethods()) {
            if (!m.isAnnotationPresent(LuaFunction.class) || !m.getName().equals(method)) continue;
            Class<?>[] types = m.getParameterTypes();
            // A count mismatch throws here, while ComputerCraft ignores extra arguments and
            // reports missing ones as bad arguments.
            if (types.length != args.length) throw new LuaException("Expected " + types.length + " arguments");
            Object[] conv = new Object[args.length];
            for (int i = 0; i < args.length; i++) conv[i] = convert(args[i], types[i], i);
            try {
                // LuaFunction's mainThread flag is ignored and the call runs on the caller's
                // thread, while ComputerCraft runs such functions on the server thread.
                return m.invoke(p, conv);
            } catch (ReflectiveOperationException e) {
                if (e.getCause() instanceof LuaException le) throw le;
                throw new LuaException("Java exception thrown: " + e.getCause());
            }
        }
        throw new LuaException("No such method " + method);
    }

    private static Object convert(Object a, Class<?> t, int i) throws LuaException {
        if (t == double.class && a instanceof Number n) return n.doubleValue();
        if (t == boolean.class && a instanceof Boolean || t.isInstance(a)) return a;
        throw new LuaException("bad argument #" + (i + 1) + " (" + t.getSimpleName() + " expected)");
    }
}
