package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree node for a folder path below its parent.
 */
abstract class AbstractNode implements Node {
    private final String folderPath;
    private final Node parent;

    protected AbstractNode(@NotNull String folderPath, @Nullable Node parent) {
        this.folderPath = folderPath;
        this.parent = parent;
    }

    @NotNull
    public String getFolderPath() {
        return folderPath;
    }

    @Override
    public @Nullable Node getParent() {
        return parent;
    }
}
