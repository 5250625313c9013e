package Sav.script;

// Signal that aborts the execution of a statement; the Failure is recorded before it is thrown
class ZException extends RuntimeException {
    /**
     * It is unchecked, so it passes through methods without throws clauses.
     */
    ZException() {
    }

    ZException(String message) {
        super(message);
    }
}
