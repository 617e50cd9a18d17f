package kd.bos.mc.upgrade.validator;

/**
 * A chain of checks: validate runs this check and then each one added after it, in order; a
 * check fails by throwing.
 */
public abstract class Validator {

    private Validator next;

    protected abstract void doValidate();

    /**
     * Appends a check to the end of the chain.
     *
     * @return the head of the chain (this)
     */
    public Validator add(Validator validator) {
        Validator tail = this;
        while (tail.next != null) {
            tail = tail.next;
        }
        tail.next = validator;
        return this;
    }

    public void validate() {
        for (Validator v = this; v != null; v = v.next) {
            v.doValidate();
        }
    }
}
