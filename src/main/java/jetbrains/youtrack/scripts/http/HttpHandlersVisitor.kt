/*
 * Converts a script's httpHandler value into HttpInvocationHandlers. visit checks that the input
 * is a polyglot Value, reads the optional requirements and the required endpoints, and passes the
 * endpoints to parseEndpoints. parseEndpoints builds one descriptor per endpoint through
 * parseSingleHandler, which uses parsePermission for each permission entry. The endpoints must all
 * be global or all be project-level, and the resulting handler set is flagged as global from that.
 * Every rejected input raises an exception built with the script's full name.
 */
package jetbrains.youtrack.scripts.http

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.scripts.persistent.fromName
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.visitors.ObjectVisitor
import jetbrains.youtrack.scripts.visitors.RequirementsVisitor
import jetbrains.youtrack.scripts.visitors.TopLevelVisitor
import org.graalvm.polyglot.Value
import org.springframework.stereotype.Service

@Service
class HttpHandlersVisitor : ObjectVisitor<HttpInvocationHandlers, Any>(setOf("httpHandler")), TopLevelVisitor {
  override val priority: Int = 0

  override fun visit(o: Any, ctx: VisitingContext): HttpInvocationHandlers {
    if (o !is Value) {
      throw constructException(ctx.scriptFullName, localizer.localizedMsg("HttpHandlersVisitor.Attribute_of_exports_object_should_be_of_type_object_see_documentation_for_details", "httpHandler"))
    }

    val requirements = o.getProperty(ctx.toFqn("requirements"), "Object", Value::class.java)
    val handlers = o.getRequiredProperty(ctx.toFqn("endpoints"), "Object|Array", Value::class.java)

    val httpHandlerEndpointDescriptors = parseEndpoints(handlers, ctx)

    // parseEndpoints has already rejected mixed scopes, so if any endpoint is global then all of
    // them are.
    val isGlobal = httpHandlerEndpointDescriptors.any { it.scope.isGlobalLevel }

    val invocationHandlers = HttpInvocationHandlers(ctx.scriptFullName, isGlobal)

    // Missing requirements give the empty requirement list; otherwise the nested requirements
    // visit parses them.
    invocationHandlers.addRequirements(if (requirements == null) RequirementsVisitor.createEmptyRequirements() else ctx.visit("requirements", requirements, "requirements") as List<TypeRequirement>?)

    invocationHandlers.endpointDescriptors.addAll(httpHandlerEndpointDescriptors)
    return invocationHandlers
  }

  private fun parseEndpoints(handlers: Value, ctx: VisitingContext): List<HttpHandlerEndpointDescriptor> {
    val actions: MutableList<HttpHandlerEndpointDescriptor>
    // An array yields one descriptor per element, in order; any other value is parsed as a single
    // endpoint.
    if (handlers.hasArrayElements()) {
      actions = mutableListOf()
      for (i in 0 until handlers.arraySize) {
        actions.add(parseSingleHandler(handlers.getArrayElement(i), ctx))
      }
    } else {
      actions = mutableListOf(parseSingleHandler(handlers, ctx))
    }

    val actionScopes = actions.map { it.scope }.toSet()

    // Global and project-level scopes must not be mixed within one handler
    if (actionScopes.any { it.isGlobalLevel } && actionScopes.any { !it.isGlobalLevel }) {
      throw constructException(ctx.scriptFullName, localizer.localizedMsg("HttpHandlersVisitor.Global_scope_cannot_be_combined_with_project-level_endpoint_scope"))
    }
    return actions
  }

  private fun parseSingleHandler(o: Value, ctx: VisitingContext): HttpHandlerEndpointDescriptor {
    val action = findRequiredAction(o, "handle")
    // One leading slash is dropped, so "/status" and "status" both give the path "status".
    val path = o.getRequiredProperty(ctx.toFqn("path"), "string", String::class.java).removePrefix("/")
    val method = o.getRequiredProperty(ctx.toFqn("method"), "string", String::class.java)
    val scopeFact = o.getProperty(ctx.toFqn("scope"), "string", String::class.java)
    // A missing scope defaults to GLOBAL; an unrecognized scope string stops parsing with an error
    // that names it.
    val scope = if (scopeFact == null) {
      HttpPluginInvocationScope.GLOBAL
    } else {
      HttpPluginInvocationScope.fromString(scopeFact) ?: throw constructException(ctx.scriptFullName, localizer.localizedMsg("HttpHandlersVisitor.Unknown_endpoint_scope_{0}", scopeFact))
    }

    val permissionsFact = o.getProperty(ctx.toFqn("permissions"), "Array", List::class.java)
    // Absent permissions give an empty set, and repeated names collapse into one entry.
    val permissions: Set<Permission> = permissionsFact?.let { it.map { item -> parsePermission(item, ctx) } }?.toSet() ?: emptySet()

    return HttpHandlerEndpointDescriptor(action, path, method, scope, permissions)
  }

  private fun parsePermission(value: Any?, ctx: VisitingContext): Permission {
    // An element that is not a Value, or whose asString throws, is reported as unparseable.
    val permName = try {
      (value as Value).asString()
    } catch (e: Exception) {
      throw constructException(ctx.scriptFullName, "Cannot parse 'permissions'")
    }

    // Names that Permission.fromName does not resolve are rejected, and the message includes the
    // name.
    return Permission.fromName(permName) ?: throw constructException(ctx.scriptFullName, "Unknown permission: $permName")
  }
}
