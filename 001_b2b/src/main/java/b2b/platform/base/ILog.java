/*
 * Logging constants used in pairs: a group value and a flag, passed together as in this package's
 * Log.traza calls. The group value is 16 for server, connectors, processors and interfaces, and 32
 * for IsoCmd, queue and process.
 */
package b2b.platform.base;

public interface ILog extends b2b.util.log.ILog {
	/* Generales del Server */
	public final static int SERVER = 16;
	/**
	 * The group-16 flags of all four areas and PROFILING are distinct single bits, running from 1
	 * (bit 0) up to 1073741824 (bit 30), so no two of them share a bit.
	 */
	public final static int SERVER_LOG = 1;
	public final static int SERVER_WARNING = 2;
	public final static int SERVER_STARTING = 4;
	public final static int SERVER_ENDING = 8;
	public final static int SERVER_REQUEST = 16;
	
	/* Connectores */
	public final static int CONNECTORS = 16;
	/**
	 * Connector flags use bits 5 to 12, plus bit 30 for CONNECTORS_IO.
	 */
	public final static int CONNECTORS_LOG = 32;
	public final static int CONNECTORS_WARNING = 64;
	public final static int CONNECTORS_SERVER_STARTING = 128;
	public final static int CONNECTORS_SERVER_ENDING = 256;
	public final static int CONNECTORS_SERVER_REQUEST = 512;
	public final static int CONNECTORS_SERVER_ACTION = 1024;
	public final static int CONNECTORS_STARTING = 2048;
	public final static int CONNECTORS_ENDING = 4096;
	public final static int CONNECTORS_IO = 1073741824;

	/* Procesadores */
	public final static int PROCESSORS = 16;
	/**
	 * Processor flags use bits 13 to 20.
	 */
	public final static int PROCESSORS_LOG = 8192;
	public final static int PROCESSORS_WARNING = 16384;
	public final static int PROCESSORS_SERVER_STARTING = 32768;
	public final static int PROCESSORS_SERVER_ENDING = 65536;
	public final static int PROCESSORS_SERVER_REQUEST = 131072;
	public final static int PROCESSORS_SERVER_ACTION = 262144;
	public final static int PROCESSORS_STARTING = 524288;
	public final static int PROCESSORS_ENDING = 1048576;

	/* Interfaces */
	public final static int INTERFACES = 16;
	/**
	 * Interface flags use bits 21 to 28.
	 */
	public final static int INTERFACES_LOG = 2097152;
	public final static int INTERFACES_WARNING = 4194304;
	public final static int INTERFACES_SERVER_STARTING = 8388608;
	public final static int INTERFACES_SERVER_ENDING = 16777216;
	public final static int INTERFACES_SERVER_REQUEST = 33554432;
	public final static int INTERFACES_SERVER_ACTION = 67108864;
	public final static int INTERFACES_STARTING = 134217728;
	public final static int INTERFACES_ENDING = 268435456;

	/**
	 * Bit 29, the one left between the interface flags and CONNECTORS_IO.
	 */
	public final static int PROFILING = 536870912;

	/**
	 * The group-32 flags run from 1 to 256, and ISOCMD_STATISTIC and COLA_LOG share the value 8.
	 */
	public final static int ISOCMD = 32;
	public final static int ISOCMD_LOG = 1;
	public final static int ISOCMD_WARNING = 2;
	public final static int ISOCMD_TRACE = 4;
	public final static int ISOCMD_STATISTIC = 8;

	public final static int COLA = 32;
	public final static int COLA_LOG = 8;
	public final static int COLA_WARNING = 16;
	public final static int COLA_TRACE = 32;

	public final static int PROCESS = 32;
	public final static int PROCESS_LOG = 64;
	public final static int PROCESS_WARNING = 128;
	public final static int PROCESS_TRACE = 256;
}
