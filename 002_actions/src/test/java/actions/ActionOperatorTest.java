/*
 * Tests ActionOperator end to end, the way an action would use it: it reads the operator and the
 * expected number from data text, then matches an actual value.
 */
package actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ActionOperatorTest {

    static void check(long actual, String data) {
        String operator = ActionOperator.getOperator(data);
        ActionOperator.match(actual, ActionOperator.getValue(data, operator), operator);
    }

    @Test
    void readsEachOperatorAndComparesTheActualValue() {
        // Leading spaces are trimmed, and => is found before = because of the operator order.
        assertEquals("=>", ActionOperator.getOperator(" => 5"));
        assertEquals("=<", ActionOperator.getOperator("=<5"));
        assertEquals("=", ActionOperator.getOperator("500"));
        check(500, "500");
        check(5, "=> 5");
        check(5, "=< 5");
        check(6, "> 5");
        check(4, "< 5");
        assertThrows(AssertionError.class, () -> check(5, "> 5"));
        assertThrows(AssertionError.class, () -> check(5, "< 5"));
        assertThrows(AssertionError.class, () -> check(4, "=> 5"));
        assertThrows(AssertionError.class, () -> check(6, "=< 5"));
        assertThrows(AssertionError.class, () -> check(499, "500"));
        // The text abc after the operator fails in getValue, so NumberFormatException is thrown
        // before any comparison.
        assertThrows(NumberFormatException.class, () -> check(1, "< abc"));
    }
}
