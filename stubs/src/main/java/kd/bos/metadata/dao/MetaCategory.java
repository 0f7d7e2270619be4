// Stand-in for the platform's MetaCategory: the kinds of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
