/*
 * Stands in for the platform's ORM query hints; here only the join kind.
 */
package kd.bos.orm;

public class ORMHint {

    public enum JoinHint {
        INNER,
        LEFT
    }
}
