// Stand-in for ComputerCraft: dan200.computercraft.api.peripheral.IPeripheral, a device a computer can wrap.
package dan200.computercraft.api.peripheral;

public interface IPeripheral {
    String getType();

    boolean equals(IPeripheral other);

    default Object getTarget() {
        return null;
    }
}
