package norterex;

/**
 * Why no machine identifier was found.
 */
public enum MachineIdState {
    noMachineId,
    noMachineIdWSLg
}
