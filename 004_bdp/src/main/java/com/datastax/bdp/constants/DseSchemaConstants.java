package com.datastax.bdp.constants;

/**
 * Key names of the analytics schema; the enum constant names are the keys.
 */
public class DseSchemaConstants
{
    public static class Analytics
    {
        public enum AllocationUnitConstants
        {
            cores, memory
        }

        public enum ExecutorConstants
        {
            reason, error, message, details, exception_type
        }

        public enum SpreadOutPolicyConstants
        {
            type, classifier
        }
    }
}
