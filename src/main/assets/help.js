// Shows only the help section whose id is given; with no id, every section.
function showSection(id) {
  var sections = document.getElementsByClassName("section");
  for (var i = 0; i < sections.length; i++) {
    sections[i].style.display = (id == null || sections[i].id == id) ? "block" : "none";
  }
}
