/*
 * Acts as Mixin's service for this start-up. Mixin calls wire with its phase consumer, which
 * enterDefaultPhase later uses to move to the DEFAULT phase. Mixin also hands over a transformer
 * factory, which transformer() uses to build a transformer. Class lookups go through
 * MixinStart.loader(), while agent classes and resources come from this class's own loader.
 * Bytecode requests read bytes through MixinStart.classBytes and parse them with ASM into a
 * ClassNode. Global properties sit in one static concurrent map keyed by the name inside the
 * private Key record, so every instance shares them; wire must run before enterDefaultPhase.
 */
package com.cytalix.firecontrolcompat.start;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * The Mixin service of the start, as a mod loader gives Mixin one: it finds classes through MixinStart's transforming
 * loader, reads their bytes from the class path, keeps Mixin's global properties, and hands out the transformer
 * that Mixin offers it. Mixin finds it (as service, bootstrap and property service) through META-INF/services.
 */
public final class MixinStartService extends MixinServiceAbstract
        implements IMixinServiceBootstrap, IGlobalPropertyService, IClassProvider, IClassBytecodeProvider {
    /**
     * Static, so every instance of the service sees the same properties; ConcurrentHashMap rejects
     * null values, so setProperty with a null value throws.
     */
    private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();
    /**
     * Set only by wire and null before it, so calling enterDefaultPhase first throws
     * NullPointerException.
     */
    private static IConsumer<MixinEnvironment.Phase> phases;

    /**
     * Holds only the property name, and records compare by component, so equal names give equal
     * keys; every property method casts the key back to Key, so keys must come from resolveKey.
     */
    private record Key(String name) implements IPropertyKey {
    }

    /** Moves Mixin to the default phase, where the mod's config is selected (as the game's start does). */
    static void enterDefaultPhase() {
        phases.accept(MixinEnvironment.Phase.DEFAULT);
    }

    /** The transformer made by the factory that Mixin offered the service. */
    IMixinTransformer transformer() {
        // Looks up the factory that Mixin registered as an internal of MixinServiceAbstract; each
        // call builds a separate transformer.
        return getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        // The superclass's wiring runs first, then the consumer is kept so the phase can be
        // advanced later from outside Mixin.
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    @Override
    public String getName() {
        return "firecontrolcompat start";
    }

    @Override
    public String getServiceClassName() {
        return MixinStartService.class.getName();
    }

    @Override
    public void bootstrap() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        // Built fresh on each call from the service name, as a virtual container with no file
        // behind it.
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return MixinStartService.class.getClassLoader().getResourceAsStream(name);
    }

    // IClassProvider

    @Override
    public URL[] getClassPath() {
        // An empty array, so no class path URLs are reported to Mixin.
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        // Application classes resolve through MixinStart's loader, so Mixin sees the same classes
        // the game runs; initialize decides whether static initialisers run now.
        return Class.forName(name, initialize, MixinStart.loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        // Agent classes come from the loader that loaded this service rather than from
        // MixinStart's loader.
        return Class.forName(name, initialize, MixinStartService.class.getClassLoader());
    }

    // IClassBytecodeProvider: the untransformed bytes from the class path

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // Mixin may pass internal names with slashes, so "a/b/C" becomes "a.b.C" before the
        // lookup; runTransformers is ignored, and the node is never transformed.
        byte[] bytes = MixinStart.classBytes(name.replace('/', '.'));
        if (bytes == null) {
            // A missing class is reported as ClassNotFoundException rather than as a null node.
            throw new ClassNotFoundException(name);
        }
        ClassNode node = new ClassNode();
        // readerFlags go straight to ASM's ClassReader; the two shorter overloads pass 0, which
        // keeps code, debug information and frames.
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // IGlobalPropertyService

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) PROPERTIES.get(((Key) key).name());
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        PROPERTIES.put(((Key) key).name(), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        // The default is returned only when no entry exists for the name.
        return (T) PROPERTIES.getOrDefault(((Key) key).name(), defaultValue);
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = PROPERTIES.get(((Key) key).name());
        // Any stored object is rendered through toString; only an absent entry yields
        // defaultValue.
        return value != null ? value.toString() : defaultValue;
    }
}
