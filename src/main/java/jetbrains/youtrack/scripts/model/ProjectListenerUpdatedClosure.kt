package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlin.reflect.KMutableProperty1

// Reference to the XdProject.name property
internal val ProjectListenerUpdatedClosure: KMutableProperty1<XdProject, String> = XdProject::name
