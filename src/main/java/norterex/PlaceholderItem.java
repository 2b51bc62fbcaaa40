package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node that is never a leaf and reports no parent.
 */
class PlaceholderItem extends AbstractNode {

    public PlaceholderItem(@NotNull String folderPath, @NotNull Node parent){
        super(folderPath, parent);
    }

    /**
     * Reports non-leaf regardless of its contents.
     */
    @Override
    public boolean isLeaf(){
        return false;
    }

    /**
     * Returns null even though the constructor requires a non-null parent.
     */
    @Override
    public @Nullable Node getParent(){
        return null;
    }
}
