<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>RSSReader</title>
    <link rel="stylesheet" href="static/style.css">
</head>
<body>
${SVG}
<nav id="menu">
    <form id="addRss">
        <input name="url" placeholder="Feed url">
        <input name="cat" placeholder="Category" list="cats">
        <button>Add</button>
    </form>
    <a href="#" id="all">All entries</a>
    <c:forEach items="${categories}" var="cat">
        <section class="cat">
            <h3><a href="#" data-cat="${cat.id}"><c:out value="${cat.name}"/></a></h3>
            <ul>
                <c:forEach items="${cat.items}" var="item">
                    <li>
                        <img src="${item.icon}" alt="" onerror="this.hidden = true; this.nextElementSibling.hidden = false"><span class="letter" hidden><c:out value="${item.firstletter}"/></span>
                        <a href="#" data-rss="${item.id}"><c:out value="${item.title}"/></a>
                    </li>
                </c:forEach>
            </ul>
        </section>
    </c:forEach>
</nav>
<main>
    <p id="message" hidden></p>
    <section id="rss" hidden>
        <h2 id="rssTitle"></h2>
        <form id="editRss">
            <input name="cat" placeholder="Category" list="cats">
            <button>Change category</button>
        </form>
        <ul id="filters"></ul>
        <form id="addFilter">
            <input name="regex" placeholder="Exclude titles matching">
            <button>Add filter</button>
        </form>
        <button id="deleteRss">Delete feed</button>
    </section>
    <div id="entries"></div>
</main>
<datalist id="cats"></datalist>
<script>
    var RSSS = ${RSSS};
    var CATS = ${CATS};
</script>
<script src="static/app.js"></script>
</body>
</html>
