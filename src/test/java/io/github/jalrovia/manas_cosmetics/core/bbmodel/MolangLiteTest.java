/*
 * Checks MolangLite.eval with an idle context whose anim_time is 2: operator precedence, math
 * functions, queries, and 0 for division by zero or unparsable text.
 */
package io.github.jalrovia.manas_cosmetics.core.bbmodel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MolangLiteTest {

    @Test
    void evaluatesArithmeticFunctionsAndQueries() {
        PlayerAnimContext idle = PlayerAnimContext.idle(2f);
        // Subtraction groups to the left: (1-2)-3 gives -4, where 1-(2-3) would give 2.
        assertEquals(-4f, MolangLite.eval("1-2-3", idle));
        assertEquals(7f, MolangLite.eval("1 + 2 * 3", idle));
        assertEquals(0f, MolangLite.eval("5 / 0", idle));
        // math.sin takes degrees here, so 90 gives 1.
        assertEquals(1f, MolangLite.eval("math.sin(90)", idle), 1e-6);
        assertEquals(4f, MolangLite.eval("query.anim_time * 2", idle));
        assertEquals(1f, MolangLite.eval("query.is_on_ground", idle));
        assertEquals(0f, MolangLite.eval("nonsense(", idle));
    }
}
