/*
 * Stands in for the platform's entity property description.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
