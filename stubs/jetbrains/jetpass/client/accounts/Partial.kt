// Stand-in for the Hub client's field selection (jetbrains.jetpass.client.accounts.Partial): the fields (and sub-fields)
// of the items a Hub request asks for, by item kind.
package jetbrains.jetpass.client.accounts

import jetbrains.jetpass.client.FieldPartial

class Partial<T>(val fields: List<Field>) : FieldPartial {
    class Field(val name: String, val subFields: List<Field> = emptyList()) {
        override fun toString() = if (subFields.isEmpty()) name else "$name(${subFields.joinToString(",")})"
    }

    override fun toString() = fields.joinToString(",")

    class Dashboard {
        companion object {
            val ID = Field("id")
            val NAME = Field("name")
            val DATA = Field("data")
            fun OWNER(vararg fields: Field) = Field("owner", fields.toList())
            fun PERMISSIONS(vararg fields: Field) = Field("permissions", fields.toList())
        }
    }

    class DashboardPermission {
        companion object {
            val PERMISSION = Field("permission")
        }
    }

    class UserDashboardPermission {
        companion object {
            fun USER(vararg fields: Field) = Field("user", fields.toList())
        }
    }

    class UserGroupDashboardPermission {
        companion object {
            fun USER_GROUP(vararg fields: Field) = Field("userGroup", fields.toList())
        }
    }

    class ProjectTeamDashboardPermission {
        companion object {
            fun PROJECT_TEAM(vararg fields: Field) = Field("projectTeam", fields.toList())
        }
    }

    class UserDashboard {
        companion object {
            val FAVORITE = Field("favorite")
            val ORDINAL = Field("ordinal")
            fun USER(vararg fields: Field) = Field("user", fields.toList())
            fun DASHBOARD(vararg fields: Field) = Field("dashboard", fields.toList())
        }
    }

    class User {
        companion object {
            val ID = Field("id")
        }
    }

    class UserGroup {
        companion object {
            val ID = Field("id")
        }
    }

    class ProjectTeam {
        companion object {
            val ID = Field("id")
        }
    }

    class Project {
        companion object {
            val NAME = Field("name")
            val KEY = Field("key")
            val DASHBOARD = Field("dashboard")
        }
    }

    class Widget {
        companion object {
            val KEY = Field("key")
            val MANIFEST = Field("manifest")
        }
    }

    companion object {
        fun dashboard(vararg fields: Field) = Partial<Dashboard>(fields.toList())

        fun userDashboard(vararg fields: Field) = Partial<UserDashboard>(fields.toList())

        fun project(vararg fields: Field) = Partial<Project>(fields.toList())

        fun widget(vararg fields: Field) = Partial<Widget>(fields.toList())
    }
}
