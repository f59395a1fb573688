// Stand-in for the WebLogic Jolt pool manager bea.jolt.pool.servlet.ServletSessionPoolManager
// (set up by WebLogic's Jolt startup class; here by the host's driver through createSessionPool).
package bea.jolt.pool.servlet;

import bea.jolt.pool.SessionPoolManager;

public class ServletSessionPoolManager extends SessionPoolManager {
}
