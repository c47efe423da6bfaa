// Stand-in for the platform's entity metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getDBRouteKey();
}
