package mellano.uams.module;

/** What a module tells of itself through UamsModule.introduce(). */
public interface UamsModuleDescriptor
{
}
