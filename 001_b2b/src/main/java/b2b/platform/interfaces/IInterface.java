/*
 * Marker type: an IProcess that Interface, and so its subclasses, implement.
 */
package b2b.platform.interfaces;

import b2b.platform.base.IProcess;

public interface IInterface extends IProcess {
    }
