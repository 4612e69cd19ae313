/*
 * Extends the article entity with functions for workflow scripts: creating an article in a project
 * with an author and title, adding a comment to an article, and reading an article's readable ID.
 * Each one is annotated with ApiMethod for the WORKFLOW scope.
 */
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsAcceptsJson
import jetbrains.youtrack.core.annotations.ApiJsOptional
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser

@ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiJsAcceptsJson
    fun XdArticle.Companion.new(@ApiDoc("The author of the article.") author: XdUser,
                                @ApiDoc("The project where the new article is created.") project: XdProject,
                                @ApiDoc("The article title.") summary: String?): XdArticle {
        // Sets the fields inside the initializer of the companion's new, with the author stored as
        // reporter; summary may be null, so the article can be created with no title.
        return this.new { reporter = author; this.project = project; this.summary = summary }
    }

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiDoc("""
Adds a comment to the article.
""")
    @ApiDocReturns("A newly created comment.")
    @ApiJsAcceptsJson
    @ApiVisualIgnore
    fun XdArticle.addComment(
        @ApiDoc("The text to add to the article as a comment.") text: String,
        @ApiDoc("The author of the comment.") @ApiJsOptional author: XdUser = loggedInUser
    ): XdArticleComment {
        // When no author is passed, the default loggedInUser is read at call time.
        val comment = XdArticleComment.new(text, this, author)
        // Markdown is switched on after the comment is created, so every comment added through
        // this function is flagged as Markdown.
        comment.usesMarkdown = true
        return comment
    }

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiDoc("The article ID.")
    fun XdArticle.getId(): String {
        // Returns the readable ID, not the internal entity ID.
        return idReadable
    }
