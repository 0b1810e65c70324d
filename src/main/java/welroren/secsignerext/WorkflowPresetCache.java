package welroren.secsignerext;

/**
 * The value type of the session caches of workflow presets (registree {@link WorkflowPresetHandler},
 * keyed by String). Caches are told apart by registree, key and value type, so this type names them
 * when they are cleared, e.g. after the remote signature providers of an org changed.
 */
public class WorkflowPresetCache {
}
