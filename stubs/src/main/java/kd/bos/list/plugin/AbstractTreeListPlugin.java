/*
 * Host stand-in (SDK): base of plug-ins of lists with a group tree.
 */
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
