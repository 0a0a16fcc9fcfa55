package com.inet.viewer;

/**
 * Interface for classes representing the user interface of a Single Value
 * Prompt.
 */
interface SingleValuePromptPanel
{
    /**
     * Waits for the user the provide a single value then returns the value.
     * 
     * @return The user provided parameter value.
     * @throws Exception
     */
    public SinglePromptValue getChosenValue() throws Exception;
}
