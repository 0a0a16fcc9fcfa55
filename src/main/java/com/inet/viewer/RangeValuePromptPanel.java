package com.inet.viewer;

/**
 * Interface for classes representing the user interface of a Range Prompt.
 */
interface RangeValuePromptPanel
{
    /**
     * @return the current chosen parameter value range given by the user or a
     *         dummy value if we have a browser interface.
     * @throws Exception
     */
    public RangePromptValue getChosenRange() throws Exception;
}
