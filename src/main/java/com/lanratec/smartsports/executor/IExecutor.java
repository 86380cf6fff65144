package com.lanratec.smartsports.executor;

/**
 * Lifecycle hooks for an operation that produces a result of type T.
 */
public interface IExecutor<T> {
    /**
     * Prepare for executing.
     */
    void onPrepare();

    /**
     * Execute a operation.
     */
    void execute();

    /**
     * Executing a operation succeed.
     * @param result the operation returns.
     */
    void onExecuteSuccess(T result);

    /**
     * Executing a operation Failed.
     * @param e the Exception.
     */
    void onExecuteFail(Exception e);
}
