package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree node for a folder path below its parent.
 */
abstract class AbstractNode implements Node {
    private final Node parent;

    /**
     * @param folderPath the folder the node stands for; nothing here reads it
     */
    protected AbstractNode(@NotNull String folderPath, @Nullable Node parent) {
        this.parent = parent;
    }

    @Override
    public @Nullable Node getParent() {
        return parent;
    }
}
