/*
 * Evaluates the logic predicates. And and Or take booleans, boolean strings and nested predicates.
 * Equal, NotEquals and the ordering comparisons take several operands, Between has optional
 * inclusive bounds, and Exists and ExistsIn test presence. A UnaryPredicate is judged from its
 * knowledge base. The second test shows that a non-boolean or null operand makes evaluate throw
 * InvalidOperationException.
 */
package com.renletro.utils.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PredicatesTest {

    @Test
    public void predicatesEvaluate() {
        // The string true counts as a boolean, and a nested predicate is evaluated as an operand.
        assertTrue(new And(true, "true", new Equal(1, 1)).evaluate());
        assertFalse(new And(true, false).evaluate());
        assertTrue(new Or(false, new LessThan(1, 2)).evaluate());
        assertFalse(new Or(false, "false").evaluate());
        // operands given as an array can be extended
        assertFalse(new And(true).andOperand(false).evaluate());
        Or or = new Or();
        or.setOperands(false);
        assertTrue(or.andOperand(true).evaluate());

        // With three operands Equal needs all of them equal, and two nulls are equal.
        assertTrue(new Equal(1, 1, 1).evaluate() && new Equal(null, null).evaluate());
        assertFalse(new Equal(1, 2).evaluate());
        assertTrue(new NotEquals(1, 2).evaluate());
        assertFalse(new NotEquals("a", "a").evaluate());

        // Several operands must hold as a chain, as in 5 > 3 > 1 and 1 < 3 < 5.
        assertTrue(new GreaterThan(5, 3, 1).evaluate() && new GreaterThanOrEqualTo(3, 3).evaluate());
        assertFalse(new GreaterThan(3, 3).evaluate() || new GreaterThanOrEqualTo(2, 3).evaluate());
        assertTrue(new LessThan(1, 3, 5).evaluate() && new LessThanOrEqualTo(3, 3).evaluate());
        assertFalse(new LessThan(3, 3).evaluate() || new LessThanOrEqualTo(4, 3).evaluate());
        assertTrue(new GreaterThan("5", "3").evaluate() && new LessThan("3", "5").evaluate());

        // Between(1, 5, 5) is false until inclusive is set, because 5 sits on the upper bound of 1
        // to 5; 3 lies strictly inside either way.
        Between between = new Between(1, 5, 5);
        assertFalse(between.evaluate());
        between.setInclusive(true);
        assertTrue(between.evaluate() && new Between(1, 3, 5).evaluate());

        // A one-column, one-row table whose only cell is null supplies a cell and a row for
        // Exists.
        Table t = new ArrayTable();
        t.newColumn();
        t.newRow().populate((Object) null);
        // A non-empty value exists, while an empty list, an empty array, no operands, a null cell
        // and a row of null cells do not.
        assertTrue(new Exists("x").evaluate());
        assertFalse(new Exists(Collections.emptyList()).evaluate() || new Exists(new int[0]).evaluate()
            || new Exists().evaluate() || new Exists(t.getCell(0, 0)).evaluate()
            || new Exists(t.getRow(0)).evaluate());

        // ExistsIn needs every element of the first list in the second, so 4 makes the next check
        // false; a single value also works as the first operand.
        assertTrue(new ExistsIn(Arrays.<Object>asList(1, 2), Arrays.<Object>asList(1, 2, 3)).evaluate());
        assertFalse(new ExistsIn(Arrays.<Object>asList(1, 4), Arrays.<Object>asList(1, 2, 3)).evaluate());
        assertTrue(new ExistsIn("b", Arrays.<Object>asList("a", "b")).evaluate());

        // a generic predicate is inferred from its knowledge base
        UnaryPredicate even = new UnaryPredicate("even", 2);
        // The knowledge base holds even(2) as true, so the query even(2) matches it, while even(3)
        // finds no such fact and is false.
        even.setKnowledgeBase(Arrays.asList(new UnaryPredicate("even", 2).setTrue()));
        assertTrue(even.evaluate());
        assertFalse(new UnaryPredicate("even", 3).setKnowledgeBase(even.getKnowledgeBase()).evaluate());
    }

    @Test
    public void badOperationsThrow() {
        // Each entry holds a wrongly typed operand: a number under And, a null under Or, and a
        // null in a comparison.
        Object[][] bad = { { new And(true, 5) }, { new Or(false, null) }, { new GreaterThan(1, null) } };
        for (Object[] op : bad) {
            try {
                ((Predicate) op[0]).evaluate();
                fail(op[0].toString());
            } catch (InvalidOperationException expected) {
                // The thrown exception must come from the same package as
                // InvalidOperationException.
                assertEquals(InvalidOperationException.class.getPackage(), expected.getClass().getPackage());
            }
        }
    }
}
