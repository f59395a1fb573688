// Stand-in for BEA Jolt's bea.jolt.pool.Result: the output of a session-pool call.
package bea.jolt.pool;

public class Result extends DataSet {
}
