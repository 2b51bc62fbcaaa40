package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * List helpers.
 */
public final class Lists {

    private Lists() {
    }

    /**
     * @return a new list with the elements of {@code list} in the order of {@code comparator}
     */
    @NotNull
    public static <T> List<T> sorted(@NotNull List<T> list, @NotNull Comparator<? super T> comparator) {
        final List<T> result = new ArrayList<>(list);
        result.sort(comparator);
        return result;
    }
}
