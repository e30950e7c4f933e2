package b2b.platform.connector;

/**
* Clase abstracta para todos los conectores al mundo exterior.
*/
public abstract class Connector extends b2b.platform.base.Process implements IConnector
{
}
