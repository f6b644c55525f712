/*
 * The Fill question's page script (FillQuestionFragment). A blank is a span.android-data-fill,
 * filled by tapping one of the words (span.android-word) under the text, or an
 * input.android-data-edit, typed in; its android-data-fill attribute holds the accepted answers,
 * split by "|". The page tells the fragment's JSInterface when every blank holds an answer
 * (isFilled, isEdited) and, on checkFill/checkEdit, marks each blank right or wrong, sends the
 * answers given (showText) and the result (getResult).
 */
var exactly = false, allow = "", deny = "", disabled = false;

/* "exactly,allow,deny": with Exactly, answers must match as written (only outer spaces aside);
   Allow lists the characters an answer may be typed with (any when empty), Deny those it may not. */
function setExactlyAllowDeny(settings) {
    var parts = settings.split(",");
    exactly = parts[0] === "true";
    allow = parts[1] || "";
    deny = parts.slice(2).join(",");
}

function all(selector) {
    return document.querySelectorAll(selector);
}

function fillText(blank) {
    return blank.textContent;
}

function editText(input) {
    return input.value;
}

function answered(blanks, textOf) {
    for (var i = 0; i < blanks.length; i++) {
        if (textOf(blanks[i]).trim() === "") return false;
    }
    return true;
}

function normal(text) {
    text = text.trim();
    return exactly ? text : text.replace(/\s+/g, " ").toLowerCase();
}

function isRight(blank, given) {
    var answers = blank.getAttribute("android-data-fill").split("|");
    for (var i = 0; i < answers.length; i++) {
        if (normal(answers[i]) === normal(given)) return true;
    }
    return false;
}

function keepAllowed(text) {
    var kept = "";
    for (var i = 0; i < text.length; i++) {
        var c = text.charAt(i);
        if ((allow === "" || allow.indexOf(c) >= 0) && deny.indexOf(c) < 0) kept += c;
    }
    return kept;
}

/* A tapped word goes into the first empty blank; a tapped filled blank gives its word back. */
document.addEventListener("click", function (event) {
    var target = event.target;
    if (disabled) return;
    if (target.classList.contains("android-word")) {
        var blanks = all(".android-data-fill");
        for (var i = 0; i < blanks.length; i++) {
            if (!blanks[i].word) {
                blanks[i].word = target;
                blanks[i].textContent = target.textContent;
                target.style.visibility = "hidden";
                break;
            }
        }
    } else if (target.classList.contains("android-data-fill") && target.word) {
        target.word.style.visibility = "";
        target.word = null;
        target.textContent = "";
    } else {
        return;
    }
    JSInterface.isFilled(answered(all(".android-data-fill"), fillText));
});

document.addEventListener("input", function (event) {
    var input = event.target;
    if (!input.classList.contains("android-data-edit")) return;
    var kept = keepAllowed(input.value);
    if (kept !== input.value) input.value = kept;
    JSInterface.isEdited(answered(all(".android-data-edit"), editText));
});

function disableAll() {
    disabled = true;
    var inputs = all(".android-data-edit");
    for (var i = 0; i < inputs.length; i++) inputs[i].readOnly = true;
}

function check(blanks, textOf) {
    var result = true, given = [];
    for (var i = 0; i < blanks.length; i++) {
        var right = isRight(blanks[i], textOf(blanks[i]));
        blanks[i].classList.add(right ? "android-true" : "android-false");
        given.push(textOf(blanks[i]));
        result = result && right;
    }
    JSInterface.showText(given.join(", "));
    JSInterface.getResult(result);
}

function checkFill() {
    check(all(".android-data-fill"), fillText);
}

function checkEdit() {
    check(all(".android-data-edit"), editText);
}
