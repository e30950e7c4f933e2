/*
 * Marker type for connectors; it adds nothing to IProcess.
 */
package b2b.platform.connector;

import b2b.platform.base.IProcess;

public interface IConnector extends IProcess
{
}
