/*
 * Fills a class serial descriptor for one run task case of the run configuration schema. Common
 * elements come first: name and optional dependsOn for every task, plus allowParallelRun,
 * workingDir, environment and environmentFile only for non-v2 tasks. Then each element of the task
 * serializer's descriptor is copied with RunConfigurationPropertyKind appended to its annotations,
 * and for v2 tasks every modifier serializer's elements are copied the same way. The taskCase
 * extension runs this builder on its receiver.
 */
package fleet.frontend.run.impl.config

import fleet.protocol.run.RunConfigurationEnvFileKind
import fleet.protocol.run.RunConfigurationWorkingDirKind
import fleet.schema.protocol.ConfigSchema
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.element

internal class RunConfigTaskDescriptorBuilder(
  private val fromV2: Boolean,
  private val serializer: KSerializer<*>,
  private val modifierSerializers: List<KSerializer<*>>,
) : (ClassSerialDescriptorBuilder) -> Unit {

  override fun invoke(builder: ClassSerialDescriptorBuilder) {
    builder.element<String>(elementName = "name",
                            annotations = listOf(ConfigSchema(RunConfigurationNameKind::class)))
    builder.element<List<DependsOnElement>>(elementName = "dependsOn",
                                            annotations = listOf(ConfigSchema(RunConfigurationDependsOnListKind::class)),
                                            isOptional = true)
    // Legacy tasks get these shared settings here; v2 tasks skip them, so in v2 such settings can
    // come only from the task or modifier serializers.
    if (!fromV2) {
      builder.element<Boolean>(elementName = "allowParallelRun",
                               isOptional = true)
      builder.element<String?>(elementName = "workingDir",
                               annotations = listOf(ConfigSchema(RunConfigurationWorkingDirKind::class)),
                               isOptional = true)
      builder.element<Map<String, String>>(elementName = "environment",
                                           isOptional = true)
      builder.element<String?>(elementName = "environmentFile",
                               annotations = listOf(ConfigSchema(RunConfigurationEnvFileKind::class)),
                               isOptional = true)
    }

    val descr = serializer.descriptor
    for (i in 0 until descr.elementsCount) {
      // Optionality is kept from the source descriptor; element names must not clash with the
      // common ones above, since the kotlinx builder rejects a name that is already registered.
      builder.element(elementName = descr.getElementName(i),
                      descriptor = descr.getElementDescriptor(i),
                      annotations = descr.getElementAnnotations(i) + ConfigSchema(RunConfigurationPropertyKind::class),
                      isOptional = descr.isElementOptional(i))
    }
    // Assignment replaces the class annotations with the task's own; for v2, the modifier loop
    // below then appends each modifier's class annotations in list order.
    builder.annotations = serializer.descriptor.annotations
    if (fromV2) {
      for (modifierSerializer in modifierSerializers) {
        val modifierDescriptor = modifierSerializer.descriptor
        // Modifier elements follow the task's own elements, so the same duplicate-name rule
        // applies across task and modifiers.
        for (i in 0 until modifierDescriptor.elementsCount) {
          builder.element(elementName = modifierDescriptor.getElementName(i),
                          descriptor = modifierDescriptor.getElementDescriptor(i),
                          annotations = modifierDescriptor.getElementAnnotations(i) + ConfigSchema(RunConfigurationPropertyKind::class),
                          isOptional = modifierDescriptor.isElementOptional(i))
        }
        builder.annotations = builder.annotations + modifierSerializer.descriptor.annotations
      }
    }
  }
}

/** One task case of the run config schema. */
internal fun ClassSerialDescriptorBuilder.taskCase(fromV2: Boolean, serializer: KSerializer<*>, modifiers: List<KSerializer<*>>) =
  RunConfigTaskDescriptorBuilder(fromV2, serializer, modifiers)(this)
